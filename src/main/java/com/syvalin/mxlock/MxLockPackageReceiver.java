/*
 * Handles a package broadcast whose data URI names a package, and acts only when the stored
 * "enabled" flag is true. It starts MxLockBootService when the package is this app's own or starts
 * with the theme prefix. For a theme package it also resets the tabs of the main tab activity if
 * one exists.
 */
package com.syvalin.mxlock;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

@SuppressLint("WorldReadableFiles")
public class MxLockPackageReceiver extends BroadcastReceiver {
	
	@SuppressLint("WorldWriteableFiles") 
	@Override
	public void onReceive(Context context, Intent intent) {
		// For a package: URI the scheme-specific part is the bare package name. getData must be
		// non-null here.
		String packagename = intent.getData().getSchemeSpecificPart();
		// Reads the same file and key as MxLockManager.getEnabled, with the same false default.
		boolean isActive = context.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE).getBoolean("enabled",false);
		if(packagename.equals("com.syvalin.mxlock"))
		{
			if(isActive)
			{
				ComponentName compName = new ComponentName(context.getPackageName(), MxLockBootService.class.getName());
				context.startService(new Intent().setComponent(compName));
			}
		}
		else if(packagename.startsWith("com.syvalin.mxlock.theme"))
		{
			
			if(isActive)
			{
				ComponentName compName = new ComponentName(context.getPackageName(), MxLockBootService.class.getName());
				context.startService(new Intent().setComponent(compName));
				
				if(MxLockMainTabActivity.getTabActivity()!=null)
				{
					MxLockMainTabActivity.getTabActivity().resetTab();
				}
			}
		}
	}
}
