/*
 * Home activity with no title bar that does all its work in onStart. It hands the home press on to
 * a stored second launcher, or else clears this package's preferred-activity defaults. Every path
 * through onStart ends by sending its own task to the back.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class DefaultLockActivity extends Activity {
	private Context mCon;
	private String mSecondLauncherPackagename;
	private String mSecondLauncherClassname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mCon = getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// These checks run in order and each one returns early: a live lock screen instance, an
		// active home block, or no default home application found leaves only the move to the
		// back.
		if(MxLockScreenLockActivity.m_this != null){
			moveTaskToBack(true);
			return;
		}
		if (TeemoHomeBlock.IsActive) {
			moveTaskToBack(true);
			return;
		}
		
		final String defaulthomecheck =	MxLockSetting.searchDefaulthomeApplication(mCon);			
		if (defaulthomecheck == null) {
			moveTaskToBack(true);
			return;
		}		
		// mSecondLauncherClassname is only assigned on this branch; the else branch leaves an old
		// value in place, but with the package null that value is not read.
		if (MxLockManager.getIsSecondLauncher(mCon)) {
			mSecondLauncherPackagename = MxLockManager.getSecondLauncherPackagename(mCon);
			mSecondLauncherClassname = MxLockManager.getSecondLauncherClassname(mCon);					
		} else {
			mSecondLauncherPackagename = null;
		}
		if (mSecondLauncherPackagename == null) {
			// With no second launcher, this package's preferred-activity defaults are cleared, so
			// home is no longer resolved to it by default.
			getPackageManager().clearPackagePreferredActivities("com.syvalin.mxlock");
			moveTaskToBack(true);
		} else {			
			Intent startinnerintent =  new Intent(Intent.ACTION_MAIN);
			startinnerintent.addCategory(Intent.CATEGORY_HOME);
			startinnerintent.setComponent(new ComponentName(mSecondLauncherPackagename,
						mSecondLauncherClassname));
			try{
				startActivity(startinnerintent);
			}
			catch(ActivityNotFoundException nfe){
				// If the stored launcher can't be started, both stored names are set to null and
				// the task still goes to the back below.
				MxLockManager.setSecondLauncherPackagename(mCon, null);
				MxLockManager.setSecondLauncherClassname(mCon, null);				
			}			
			moveTaskToBack(true);
		}
	}
}
