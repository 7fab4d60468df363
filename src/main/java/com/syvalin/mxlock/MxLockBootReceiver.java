/*
 * On boot completion, reads the "enabled" flag from the private "MXLock" preferences. Only when it
 * is true does it mark the boot state through MxLockManager and start MxLockBootService as an
 * explicit component. Every other action is ignored.
 */
package com.syvalin.mxlock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MxLockBootReceiver extends BroadcastReceiver {
	final static public String TAG = "SyvaLin DBG";

	private SharedPreferences mxprefs;
	private boolean enabled = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			mxprefs = context.getSharedPreferences("MXLock", Context.MODE_PRIVATE);
			enabled = mxprefs.getBoolean("enabled", false);
			if (enabled) {
                MxLockManager.setIsBoot(context, true);
                ComponentName comp = new ComponentName(context.getPackageName(), MxLockBootService.class.getName());
                context.startService(new Intent().setComponent(comp));
			} 
		}
	}

}
