/*
 * Request URL templates for the ad server, with %s and %d placeholders left for callers to fill.
 * getUrl swaps the default server prefix for one saved in DevicePreferences.
 */
package com.zalvedor.costperlib.utils;

import android.content.Context;

public class Command {
    public static final String SERVER = "http://203.0.113.10:45110/";
    public static final String INS_NEW_MEMBER = "http://203.0.113.10:45110/member.jsp?COMMAND=INS_NEW_MEMBER";
    public static final String GET_MID_CHECK = "http://203.0.113.10:45110/member.jsp?COMMAND=GET_MID_CHECK&DEVICEID=%s";
    public static final String GET_AD_LIST = "http://203.0.113.10:45110/main.jsp?COMMAND=GET_MAIN_AD_LIST&MEDIA=%s";
    public static final String INS_MAIN_CPM = "http://203.0.113.10:45110/main.jsp?COMMAND=INS_MAIN_CPM&ALIST=%s&MID=%s";
    public static final String INS_MAIN_CPC = "http://203.0.113.10:45110/main.jsp?COMMAND=INS_MAIN_CPC&AID=%d&MEDIA=%s&MID=%s";
    public static final String INS_MAIN_CPE = "http://203.0.113.10:45110/main.jsp?COMMAND=INS_MAIN_CPE&AID=%d&MEDIA=%s&MID=%s";
    public static final String INS_MAIN_CPI = "http://203.0.113.10:45110/main.jsp?COMMAND=INS_MAIN_CPI&AID=%d&MEDIA=%s&MID=%s";

    /**
     * Puts the server saved under DevicePreferences.SERVER in place of SERVER; without one the
     * template is returned as is.
     */
    public static String getUrl(Context context, String command) {
        // The replace matches all of SERVER, trailing slash included. A saved server needs its own
        // trailing slash, or the path is joined straight onto the port.
        String server = DevicePreferences.restore(context, DevicePreferences.SERVER);
        return server == null ? command : command.replace(SERVER, server);
    }
}
