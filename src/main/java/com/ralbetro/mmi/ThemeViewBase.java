/*
 * Base for a theme view that ThemeViewConnector loads. The connector reflectively calls the
 * private Connect, which stores the activity, builds a context for the subclass's own package and
 * then calls onCreate.
 */
package com.ralbetro.mmi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public abstract class ThemeViewBase implements ThemeViewInterface{
	
	private Activity mActivity;
	private Context mThemeContext;
	
	protected Activity getTiaLockActivity() {
		return mActivity;
	}
	
	protected Context getThemeContext() {
		return mThemeContext;
	}
	
	// Invoked reflectively by ThemeViewConnector.
	private void Connect(Object activity) {
		mActivity = (Activity) activity;
		try {
			// If the package lookup fails, the theme context stays null but onCreate still runs.
			mThemeContext = mActivity.createPackageContext(getClass().getPackage().getName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		onCreate();
	}
}
