/*
 * Collects static helpers for other packages, the device and the store: install and version
 * lookups, media queries, the current hour and day, store and launch intents, and the Android ID.
 * The meta-data flags are read from the package that MxLockManager reports as selected, not
 * necessarily from this app. Each flag defaults to false when that package or its meta-data is
 * missing.
 */
package com.ralbetro.tialock.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.syvalin.mxlock.MxLockManager;

import java.util.Calendar;

public class Utilities {


	public static boolean isPackageInstalled(Context context,String pkgName) {
		return isPackageInstalled(context.getPackageManager(), pkgName);
	}
	/**
	 * The lookup throwing NameNotFoundException is what signals "not installed". The returned info
	 * is ignored.
	 */
	public static boolean isPackageInstalled(PackageManager pm,String pkgName) {
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	public static PackageInfo getPackageInfo(Context context, String pkgName) {
		return getPackageInfo(context.getPackageManager(),pkgName);
	}
	/**
	 * Returns null, after printing the stack trace, when the package is not installed.
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String pkgName) {
		try {
			return pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
		
	public static Cursor getMediaCursor(Activity activity, Uri uri,String[] projection, String selection, String[] selectionArgs,String sortOrder) 
	{
		// managedQuery ties the cursor to the activity's lifecycle. The CursorLoader branch calls
		// loadInBackground directly, so the query runs on the calling thread and the caller owns
		// the returned cursor.
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
		    return activity.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
		}else{
				CursorLoader cursorCounterLoader  = new CursorLoader(activity, uri, projection, selection, selectionArgs, sortOrder);
			    return cursorCounterLoader.loadInBackground();
		}
	}
	

	@SuppressLint("NewApi")
	public static boolean getAvailableAnimation(){
    		return false;
	}
	
	
	/**
	 * Hour of the current day, 0–23, in the default time zone.
	 */
	public static int getNowDayHour(){
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY); 
	}
	
	/**
	 * Day of the month, 1–31, in the default time zone.
	 */
	public static int getNowDay(){
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.DAY_OF_MONTH); 
	}
	
	/**
	 * Returns 0 when this app's own package info cannot be read.
	 */
	public static int getVersionCode(Context context) {
		int version_code = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version_code = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version_code;
	}
	public static void goMarketTiaLock(Context context){
		goMarket(context,"com.syvalin.mxlock");
	}
	public static void goMarket(Context context,String pkgName){

		System.gc();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+pkgName));
		intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(intent);
	}

	/**
	 * Unlike the package-name overload, this one adds no NEW_TASK flag, so the context is expected
	 * to be an Activity.
	 */
	public static void goMarket(Context context,Uri uri){

		System.gc();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(intent);
	}

	public static int getAndroidVersion(){
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Returns null when the selected package is not found or declares no meta-data.
	 */
	public static Bundle getMetaData(Context context){
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(MxLockManager.getSelectPackage(context), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(ai == null)
			return null;
		return ai.metaData;
	}
	
	/**
	 * The key is looked up exactly as spelled here, so the theme's manifest must use the same
	 * spelling.
	 */
	public static boolean getMetaDataHasBackgroundView(Context context){
		Bundle bundle = getMetaData(context);
		if(bundle != null)
			return bundle.getBoolean("hasbackgorundview",false);
		return false;
	}
	public static boolean getMetaDataHasForegroundView(Context context){
		Bundle bundle = getMetaData(context);
		if(bundle != null)
			return bundle.getBoolean("hasforegorundview",false);
		return false;
	}
	public static boolean getMetaDataIsFullScreen(Context context){
		Bundle bundle = getMetaData(context);
		if(bundle != null)
			return bundle.getBoolean("fullscreenmode",false);
		return false;
	}
	public static boolean getMetaDataHasBanner(Context context){
		Bundle bundle = getMetaData(context);
		if(bundle != null)
			return bundle.getBoolean("hasbanner",false);
		return false;
	}
	public static boolean getMetaDataKeepBanner(Context context){
		Bundle bundle = getMetaData(context);
		if(bundle != null)
			return bundle.getBoolean("keepbanner",false);
		return false;
	}
	
	
	/**
	 * If the installed package has no launch intent, getLaunchIntentForPackage returns null,
	 * startActivity throws, and the catch falls back to the store page.
	 */
	public static void callAppOrMarket(Context context, String packageName) {
		if(Utilities.isPackageInstalled(context,packageName)){

			try{
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				context.startActivity(intent);
			}
			catch(Exception e){
				goMarket(context, packageName);
			}
		}
		else{
			goMarket(context, packageName);
		}
	}

	/**
	 * Returns the device's Settings.Secure.ANDROID_ID string.
	 */
	public static String getAndroid_id(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

	}
}
