/*
 * Wraps the system KeyguardManager in static, synchronized helpers, so the whole process shares
 * one manager and holds at most one keyguard lock. disableKeyguard first releases any lock it
 * holds and then takes a new one, reenableKeyguard releases it, and exitKeyguardSecurely asks the
 * system to dismiss a secure keyguard before running a callback.
 */
package com.syvalin.mxlock;

import android.app.KeyguardManager;
import android.content.Context;

public class ManageKeyguard {
	public static final String TAG = "kg";
	private static KeyguardManager myKM = null;
	private static KeyguardManager.KeyguardLock myKL = null;

	public static synchronized void initialize(Context context) {
		if (myKM == null) {
			myKM = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		}
	}

	public static synchronized void disableKeyguard(Context context) {
		reenableKeyguard();
		initialize(context);
		
		if(MxLockManager.getSystemLock(context)) {
			if (myKM == null) {
				myKL = myKM.newKeyguardLock(TAG);
				myKL.disableKeyguard();
			}
		} else {
			if (myKM != null) {
				myKL = myKM.newKeyguardLock(TAG);
				myKL.disableKeyguard();
			}
		}
	}

	/**
	 * Reports false until initialize has obtained the manager.
	 */
	public static synchronized boolean inKeyguardRestrictedInputMode() {
		if (myKM != null) {
			return myKM.inKeyguardRestrictedInputMode();
		}
		return false;
	}

	public static synchronized void reenableKeyguard() {
		if (myKM != null && myKL != null) {
			myKL.reenableKeyguard();
			myKL = null;
		}
	}
	
	public interface LaunchOnKeyguardExit { public void LaunchOnKeyguardExitSuccess(); }
	/**
	 * When input is restricted, the callback runs only after the system reports a successful exit,
	 * and the held lock is released either way; otherwise the callback runs at once on the calling
	 * thread.
	 */
	public static synchronized void exitKeyguardSecurely(final LaunchOnKeyguardExit callback) {
		if (inKeyguardRestrictedInputMode()) {
			myKM.exitKeyguardSecurely(
				new KeyguardManager.OnKeyguardExitResult() {
					public void onKeyguardExitResult(boolean success) {
						reenableKeyguard();
						if (success)
							callback.LaunchOnKeyguardExitSuccess();
					}
				}
			);
		}
		else
			callback.LaunchOnKeyguardExitSuccess();
	}
}
