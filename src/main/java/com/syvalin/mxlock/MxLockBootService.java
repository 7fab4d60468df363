package com.syvalin.mxlock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the boot, package and force-stop receivers to (re)start the lock service; it stops
 * itself once the lock service has been asked to start.
 */
public class MxLockBootService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// This service is start-only and does not support binding.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The application context is used so the lock service binding outlives this service.
		// The flag is the inverse of the system lock setting, as in the settings screens.
		boolean keyguard = !MxLockManager.getSystemLock(getApplicationContext());
		MxLockManager.startService(getApplicationContext(), keyguard);
		// Stopping with startId has effect only if no newer start request has arrived since.
		stopSelf(startId);
		// The service is not sticky, so it is not recreated after a process kill; the next
		// receiver event starts it again.
		return START_NOT_STICKY;
	}
}
