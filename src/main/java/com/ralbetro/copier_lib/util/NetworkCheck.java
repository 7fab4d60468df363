package com.ralbetro.copier_lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network availability check.
 */
public class NetworkCheck {

	/**
	 * True when there is an active network that is connected or connecting.
	 */
	public static boolean IsNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service is reported as no network instead of throwing.
		if (cm == null) {
			return false;
		}
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as available.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
