/*
 * On each unlock (the user-present broadcast), if the lock is enabled in the "MXLock" preferences
 * but MxLockService has no running instance, restarts it through MxLockBootService just as the
 * boot receiver does, and tells the user with a long toast.
 */
package com.syvalin.mxlock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class MxLockForceStopDetect extends BroadcastReceiver {
	final static public String TAG = "SyvaLin DBG";
	private SharedPreferences mxprefs;
	private boolean preference_enabled = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			mxprefs = context.getSharedPreferences("MXLock", Context.MODE_PRIVATE);
			preference_enabled = mxprefs.getBoolean("enabled",false);
			if(preference_enabled) {
				// A null from GetService() is taken to mean the service is not running, so when it
				// is running nothing happens.
				if(MxLockService.GetService() == null) {
					MxLockManager.setIsBoot(context, true);
					ComponentName comp = new ComponentName(context.getPackageName(), MxLockBootService.class.getName());
	                context.startService(new Intent().setComponent(comp));
					Toast.makeText(context, R.string.restart_tialock, Toast.LENGTH_LONG).show();
				}
			}
        }
	}
	

}
