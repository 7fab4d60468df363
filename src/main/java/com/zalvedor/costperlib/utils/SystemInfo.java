/*
 * Static helpers that report device state: whether external storage is mounted, which packages are
 * installed, and a per-device identifier built from telephony and settings values.
 */
package com.zalvedor.costperlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class SystemInfo {
	
	public static boolean isSdcardMount() {
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}
	
	public static List<String> getInstalledPackageList(Context context) {
		List<String> list = new LinkedList<String>();
		// Flag 0 asks for basic package info only, and names are added in the order the package
		// manager returns them.
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pack : packs) {
			list.add(pack.packageName);
		}
		return list;
	}

	public static boolean isPackageInstalled(Context context, String pkgName) {
		boolean isInstalled = false;
		try {
			// A lookup failure is the not-installed signal; the returned info itself is not used.
			context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.i("SystemInfo", "package not found!");
		}
		
		return isInstalled;
	}


	public static String getUUID(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Prefixing "" turns a null return into the text "null", so hashCode is never called on
		// null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		// The Android ID hash fills the high 64 bits. In the low 64, the device id hash is shifted
		// into the top 32 and ORed with the serial hash, so the same three inputs give the same
		// UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
}
