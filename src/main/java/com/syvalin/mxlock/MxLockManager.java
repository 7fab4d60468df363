/*
 * Tracks one bound service and wraps one private SharedPreferences file, "MXLock", with typed
 * getters and setters. It also turns PackageManager and ActivityManager queries into PInfo lists.
 * The binding state lives in static fields: the connection, the intent, the first context, the
 * IsActive interface and a status code. bind, release, startService and stopService share these
 * fields and are synchronized on the class. The connection callbacks write the same fields, and on
 * disconnect they restart the service through the stored context. Each setter writes with commit,
 * and each getter supplies its own default when its key is absent.
 */
package com.syvalin.mxlock;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MxLockManager {

	/** ================== Binding Service ===================== */
	
	private static final int SERVICE_WAIT_START = 0;
	private static final int SERVICE_START = 1;
	private static final int SERVICE_STOP = 2;
		
	/**
	 * Receives the bindService callbacks and updates the static mediator and status fields that
	 * bind and serviceActive read.
	 */
	static class RemoteServiceConnection implements ServiceConnection {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder boundService) {
	    	// Once mediator is non-null, later bind calls return true at once instead of binding
	    	// again.
	    	mediator = IsActive.Stub.asInterface(boundService);
	    	gServiceStatus = SERVICE_START;
	    }
	 
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	// With mediator cleared, the next bind call issues bindService again rather than
	    	// reporting a live connection.
	    	mediator = null;
	    	gServiceStatus = SERVICE_STOP;
	    	
	    	// release clears appContext, so after release no restart happens from this callback.
	    	if ( appContext != null ) {
	    		boolean currentActive = ( true != MxLockManager.getSystemLock(appContext) );
	    		// Goes through startService, which rebinds because mediator is now null, starts
	    		// the service explicitly and sets the status back to WAIT_START.
	    		MxLockManager.startService(appContext, currentActive);
	    	}	    	
	    }
	};
	
	/**
	 * One connection object is reused by every bind call. release nulls it, so the next bind
	 * creates a fresh one.
	 */
	private static RemoteServiceConnection conn = null;
	/**
	 * Explicit intent for MxLockService carrying the foreground action. bind builds it once, and
	 * only stopService clears it.
	 */
	private static Intent serviceIntent = null;
	/**
	 * Holds the first context passed to bind, for the restart in onServiceDisconnected. Later bind
	 * calls don't replace it until release clears it.
	 */
	private static Context appContext = null;
	private static IsActive mediator = null;
	/**
	 * Public and starts at STOP. onServiceConnected, startService and release each overwrite it.
	 */
	public static int gServiceStatus = SERVICE_STOP;
	
	/**
	 * Returns true only when the IsActive interface is already connected. Otherwise it starts an
	 * asynchronous bind and returns false, and mediator stays null until onServiceConnected runs.
	 */
	public static synchronized boolean bind(Context mCon) {
		boolean result = false;
		if ( appContext == null )
			appContext = mCon;
		
		if ( conn == null )
			conn = new RemoteServiceConnection();
		if ( serviceIntent == null ) {
			// Built only when null, so a context passed on a later call never replaces the class
			// set here.
			serviceIntent = new Intent(MxLockService.ACTION_FOREGROUND);
			serviceIntent.setClass(mCon, MxLockService.class);
		}
		if ( mediator != null ) {
			result = true;
		} else {
			// Flags 0 leave out BIND_AUTO_CREATE, so the bind does not create the service.
			// startService covers that case.
			mCon.bindService(serviceIntent, conn, 0);
		}	
		return result;
	}
	
	/**
	 * Does nothing unless a connection exists. Otherwise it unbinds the same conn object that bind
	 * registered.
	 */
	public static synchronized void release(Context mCon) {
		if ( conn != null ) {
			mCon.unbindService(conn);
			// Clearing appContext here keeps onServiceDisconnected from restarting the service
			// later.
			conn = null; mediator = null; appContext = null;
			gServiceStatus = SERVICE_STOP;
		}
	}
	
	/**
	 * Reads only the cached status, not the system. A service that was just started counts as
	 * active before onServiceConnected fires.
	 */
	public static synchronized boolean serviceActive(Context mCon) {
		return (gServiceStatus == SERVICE_WAIT_START) || (gServiceStatus == SERVICE_START);
	}
	
	/**
	 * If bind finds an existing connection, nothing else happens. Otherwise the service is started
	 * explicitly and marked WAIT_START until onServiceConnected sets START.
	 */
	public static synchronized void startService( Context mCon, boolean flag ) {
		boolean isPut = bind(mCon);
		if ( ! isPut ) {
			// serviceIntent is non-null here because the bind call just above creates it when
			// missing.
			mCon.startService(serviceIntent);
			gServiceStatus = SERVICE_WAIT_START;
		}
	}
	
	public static synchronized void stopService( Context mCon, boolean flag ) {
		// bind sets serviceIntent; the service stops whether or not its connection has come yet
		bind(mCon);
		release(mCon);
		/** procedure for stop service */
		mCon.stopService(serviceIntent);
		// The next bind builds a new intent, using the context passed in that call.
		serviceIntent = null;
	}
	
	/** ================== Key-Value Wrapper ===================== */
	
	public static int getKeyIntValue(Context mCon, String key) {
		// Returns 0 both when the key is absent and when opening the preferences throws. The
		// exception is only logged.
		int a_flag = 0;
		SharedPreferences settings;
		try {
			settings = 
				mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		} catch ( Exception e ) {
			tLog.i("getKeyIntValue", "GETINTVALUE EXCEPTION");
			return a_flag;
		}
		a_flag = settings.getInt(key, 0);
		return a_flag;
	}

	/**
	 * commit writes to storage before returning, and every setter in this class does the same.
	 */
	public static void setKeyIntValue(Context mCon, String key, int value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putInt(key, value);
		e.commit();
	}

	/**
	 * Returns false for a missing key. The string and int versions below default to "" and 0.
	 */
	public static boolean getKeyBooleanValue(Context mCon, String key) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}
	
	public static void setKeyBooleanValue(Context mCon, String key, boolean value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putBoolean(key, value);
		e.commit();
	}

	public static String getKeyStringValue(Context mCon, String key) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}

	public static void setKeyStringValue(Context mCon, String key, String value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString(key, value);
		e.commit();
	}
	
	/**
	 * The key is the key_mx_check_sensor string followed by the selected package, so each selected
	 * package has its own flag. With nothing selected, the suffix is "com.syvalin.mxlock".
	 */
	public static boolean getGravitySensor(Context mCon) {
		String skey = mCon.getString(R.string.key_mx_check_sensor);
		String pack = getSelectPackage(mCon);
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean(skey+pack, false);
	}
	
	/**
	 * Builds the key the same way as getGravitySensor. Changing the selected package between a set
	 * and a get makes them touch different keys.
	 */
	public static synchronized void setGravitySensor(Context mCon, boolean on) {
		String skey = mCon.getString(R.string.key_mx_check_sensor);
		String pack = getSelectPackage(mCon);
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(skey+pack, on);
		editor.commit();
		
		return;
	}
	
	public static boolean getHardwareUnlock(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("hwunlock", false);
	}
	
	public static synchronized void setHardwareUnlock (Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("hwunlock", on);
		editor.commit();
		
		return;
	}
	
	public static int getAlertSetting(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		// Returns 2 when no alert setting has been stored.
		return settings.getInt("alertsetting", 2);
	}
	
	public static void setAlertSetting(Context mCon, int a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putInt("alertsetting", a_value);
		e.commit();
	}
	
	public static int getWaitTime(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		// Returns -1 when no wait time has been stored.
		return settings.getInt("waittime", -1);
	}
	
	public static void setWaitTime(Context mCon, int a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putInt("waittime", a_value);
		e.commit();
	}
	
	public static boolean getAdmin(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("admin", false);
	}
	
	public static synchronized void setAdmin(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("admin", on);
		editor.commit();
		
		return;
	}
	
	public static boolean getIsSecondLauncher(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("issecondlauncher", false);
	}
	
	public static void setIsSecondLauncher(Context mCon, boolean a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putBoolean("issecondlauncher", a_value);
		e.commit();
	}
	
	/**
	 * Returns null when unset, unlike most string getters here, which default to "None" or a fixed
	 * name.
	 */
	public static String getSecondLauncherClassname(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getString("secondclassname", null);
	}
	
	public static void setSecondLauncherClassname(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("secondclassname", a_value);
		e.commit();
	}
	
	/**
	 * Also returns null when unset, so callers must check for null before using the name.
	 */
	public static String getSecondLauncherPackagename(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getString("secondpackagename", null);
	}
	
	public static void setSecondLauncherPackagename(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("secondpackagename", a_value);
		e.commit();
	}
	
	public static String getSelectPackage(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		// Defaults to this app's own package name. The gravity sensor keys are built from this
		// value.
		return settings.getString("selectpackage", "com.syvalin.mxlock");
	}
	
	public static void setSelectPackage(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("selectpackage", a_value);
		e.commit();
	}
	
	public static String getSelectTheme(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getString("selecttheme", "default");
	}
	
	public static void setSelectTheme(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("selecttheme", a_value);
		e.commit();
	}
	
	public static String getUserSelectAppName(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		// Returns "None" when unset, which cannot be told apart from a stored "None".
		return settings.getString("userappname", "None");
	}
	
	public static void setUserSelectAppName(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("userappname", a_value);
		e.commit();
	}

	public static int getUserSelectAppIndex(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		// Returns -1 when no app index has been stored.
		return settings.getInt("userappindex", -1);
	}
	
	public static void setUserSelectAppIndex(Context mCon, int a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putInt("userappindex", a_value);
		e.commit();
	}
	
	public static boolean getEnabled(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("enabled", false);
	}
	
	public static synchronized void setEnabled(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("enabled", on);
		editor.commit();
		
		return;
	}
	
	/**
	 * Defaults to true, as do the two other first-start flags, so a missing key reads as a first
	 * start.
	 */
	public static boolean getFirstStart(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("first", true);
	}
	
	public static synchronized void setFirstStart(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("first", on);
		editor.commit();
		
		return;
	}
	
	public static boolean getFirstStartSecurity(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("firstSecurity", true);
	}
	
	public static synchronized void setFirstStartSecurity(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firstSecurity", on);
		editor.commit();
		
		return;
	}
	
	public static boolean getFirstStartHomekey(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("firsthomekey", true);
	}
	
	public static synchronized void setFirstStartHomekey(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firsthomekey", on);
		editor.commit();
		
		return;
	}
	
	public static boolean getUpdateCancel(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("updatecancel", false);
	}
	
	public static synchronized void setUpdateCancel(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("updatecancel", on);
		editor.commit();
		
		return;
	}
	
	/**
	 * Stored under "cancelver" as a string. getUpdateCancelVer_new keeps a separate int under
	 * "cancelver_new", and neither method reads the other's key.
	 */
	public static String getUpdateCancelVer(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getString("cancelver", "None");
	}
	
	public static synchronized void setUpdateCancelVer(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cancelver", a_value);
		editor.commit();
		
		return;
	}
	
	public static int getUpdateCancelVer_new(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getInt("cancelver_new", 0);
	}
	
	public static synchronized void setUpdateCancelVer_new(Context mCon, int a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("cancelver_new", a_value);
		editor.commit();
		
		return;
	}
	
	/**
	 * RemoteServiceConnection reads this flag on disconnect, and startService receives its
	 * inverse.
	 */
	public static boolean getSystemLock(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("systemLock", false);
	}
	
	public static synchronized void setSystemLock (Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("systemLock", on);
		editor.commit();
		
		return;
	}
	
	/**
	 * Returns "None" when unset, so a stored "None" looks the same as no pincode.
	 */
	public static String getPincode(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getString("pincode", "None");
	}
	
	public static void setPincode(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("pincode", a_value);
		e.commit();
	}
	
	public static boolean getPINEnabled(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("PINenabled", false);
	}
	
	public static synchronized void setPINEnabled(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("PINenabled", on);
		editor.commit();
		
		return;
	}
	
	/**
	 * getCustomSecurityStatus defaults to 0, the value of CUSTOM_SECURITY_NONE, when nothing has
	 * been stored.
	 */
	public static int CUSTOM_SECURITY_NONE = 0;
	public static int CUSTOM_SECURITY_PATTERN = 1;
	public static int CUSTOM_SECURITY_PINCODE = 2;
	
	/**
	 * Same "None" default as getPincode, under a separate key.
	 */
	public static String getCustomSecurityStringValue(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getString("Custom_password", "None");
	}
	
	public static void setCustomSecurityStringValue(Context mCon, String a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putString("Custom_password", a_value);
		e.commit();
	}
	
	public static int getCustomSecurityStatus(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getInt("Custom_securitystatus", 0);
	}
	
	public static void setCustomSecurityStatus(Context mCon, int a_value) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		e.putInt("Custom_securitystatus", a_value);
		e.commit();
	}
	
	public static boolean getCustomSecurityEnable(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("Custom_securityenabled", false);
	}
	
	public static synchronized void setCustomSecurityEnable(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("Custom_securityenabled", on);
		editor.commit();
		
		return;
	}
	
	public static boolean isSecurityTheme(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("is_security_theme", false);
	}
	
	public static synchronized void setIsSecurityTheme(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();	
		editor.putBoolean("is_security_theme", on);
		editor.commit();
		
		return;
	}
	
	/*code for theme change for going to lockscreen*/
	public static boolean getIsThemeChangeGoLockScreen(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("isThemeChangeGoLockScreen", false);
	}
	
	public static synchronized void setIsThemeChangeGoLockScreen(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isThemeChangeGoLockScreen", on);
		editor.commit();
		
		return;
	}
	
	public static boolean getIsBoot(Context mCon) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		return settings.getBoolean("isboot", false);
	}
	
	public static synchronized void setIsBoot(Context mCon, boolean on) {
		SharedPreferences settings = 
			mCon.getSharedPreferences("MXLock", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isboot", on);
		editor.commit();
		
		return;
	}
	
	/**
	 * Lists every activity that handles MAIN with the HOME category, one PInfo per resolved entry,
	 * in the order PackageManager returns them. The list is empty when none resolve.
	 */
	public static ArrayList<PInfo> getHomeLauncher(Context a_context)
	{
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		
		final PackageManager pm = a_context.getPackageManager();
        
        Intent home_intent = new Intent(Intent.ACTION_MAIN);
		home_intent.addCategory(Intent.CATEGORY_HOME);
		
		List<ResolveInfo> mapps = pm.queryIntentActivities(home_intent, PackageManager.GET_ACTIVITIES);
		
		PInfo newInfo = null;
		
		for(int i=0; i< mapps.size(); i++)
		{
			ResolveInfo p = mapps.get(i);
			
			newInfo = new PInfo();
			newInfo.appname = p.activityInfo.loadLabel(a_context.getPackageManager()).toString();
			newInfo.icon = p.activityInfo.loadIcon(a_context.getPackageManager());
			// pname comes from the owning application and cname from the activity class. Together
			// they name the component to launch.
			newInfo.pname = p.activityInfo.applicationInfo.packageName;
			newInfo.cname = p.activityInfo.name;
			
			res.add(newInfo);
		}
		
		return res;
	}

	/**
	 * Builds a PInfo from the base activity of each running task. appname is left unset, and the
	 * icon comes from the task thumbnail rather than the app icon.
	 */
	public static ArrayList<PInfo> getRunningTask(Context a_context)
	{
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		
		
		ActivityManager am = (ActivityManager)a_context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most 100 tasks, so the result never holds more than 100 entries.
		List<ActivityManager.RunningTaskInfo> ti = am.getRunningTasks(100);
		PInfo newInfo = null;

		for (Iterator<ActivityManager.RunningTaskInfo> iterator = ti.iterator(); iterator.hasNext();) {
			RunningTaskInfo taskInfo = iterator.next();
			newInfo = new PInfo();
			newInfo.pname = taskInfo.baseActivity.getPackageName().toString();
			newInfo.icon = new BitmapDrawable(a_context.getResources(),taskInfo.thumbnail);
			newInfo.cname = taskInfo.baseActivity.getClassName().toString();
			
			res.add(newInfo);

		}
		
		return res;
	}
	
	/**
	 * Same PInfo shape as getHomeLauncher, but it queries MAIN with the LAUNCHER category and
	 * flags 0.
	 */
	public static ArrayList<PInfo> getInstalledApps(Context a_context)
	{
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		
        Intent mainintent = new Intent(Intent.ACTION_MAIN, null);
        mainintent.addCategory(Intent.CATEGORY_LAUNCHER);

        //get a list of installed apps.
        List<ResolveInfo> packs = a_context.getPackageManager().queryIntentActivities(mainintent, 0);

        PInfo newInfo = null;
        
        for(int i=0; i < packs.size(); i++) {
               ResolveInfo p = packs.get(i);
               
               newInfo = new PInfo();
               newInfo.appname = p.activityInfo.loadLabel(a_context.getPackageManager()).toString();
               newInfo.icon = p.activityInfo.loadIcon(a_context.getPackageManager());
               newInfo.pname = p.activityInfo.applicationInfo.packageName;
               newInfo.cname = p.activityInfo.name;
               
               res.add(newInfo);
        }
		
		return res;
	}
}
