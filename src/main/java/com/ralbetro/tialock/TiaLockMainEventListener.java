/*
 * Declares the callback through which Applift banner data reaches registered listeners.
 */
package com.ralbetro.tialock;

import com.ralbetro.tialock.util.AppliftHelperData;

public interface TiaLockMainEventListener {
	public void onAppLiftUpdate(AppliftHelperData aAppliftHelperData);
}
