/*
 * Broadcast receiver that holds two theme screen-on and screen-off action names; its onReceive
 * does nothing with any broadcast.
 */
package com.syvalin.mxlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ThemeChangeScreenOnOffReceiver extends BroadcastReceiver {
private String Screen = "android.intent.action.THEME_SCREEN_ON";
private String Screen_Off = "android.intent.action.THEME_SCREEN_OFF";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
