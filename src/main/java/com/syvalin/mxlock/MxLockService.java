package com.syvalin.mxlock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MxLockService extends Service {
	static final String ACTION_FOREGROUND = "com.example.android.apis.FOREGROUND";
	static final String ACTION_BACKGROUND = "com.example.android.apis.BACKGROUND";
	
    public final static int NOT							= 0;
    public final static int SCREENLOCKSMAXMAKING			= 1;
    public final static int SCREENLOCKENABLE				= 2;
    public final static int PASSWORDSETTING				= 3;
    public final static int PATTERNSETTING				= 4;
    public final static int SCREENLOCKSTART				= 5;
    public final static int SCREENLOCKPAUSE				= 6;
    public final static int SCREENLOCKEND				= 7;
    public final static int PASSWORDSTART				= 8;
    public final static int PASSWORDEND					= 9;
    public final static int PATTERNSTART					= 10;
    public final static int PATTERNEND					= 11;
    public final static int LOCKSCREENDESTROYSTART		= 12;
    public final static int LOCKSCREENDESTROYEND			= 13;
    public final static int ERRORTOAST					= 14;

    public static final String ImgDirPath = "/data/data/com.syvalin.mxlock/files/";
    
    public static MxLockService mxlockServiceHandler = null;
    private static Handler mxlockHandler;
    public static int currentStatus = NOT;

    public MxLockSoundManager	mSoundManager;
    
    public static int gAlertSetting	= 2;
    public static boolean gHwUnLock = false;
    public static  boolean gLockEnabled = false;
    public static int gWaitTime = -1;
    public static boolean gAdmin = false;
    public static DevicePolicyManager gDpm = null;
    public static Timer gTimer = null; 
    public static Timer gHWKEYTimer = null;
    public static boolean gIsHWKEYTimerWait = false;

	private boolean active = false;
	private boolean awake = false;
	private boolean exists = false;
	
    private View mSmaxParentView = null;
    private SmaxView mSmaxView = null;
    
    public boolean placingcall = false;	
	private TelephonyManager tm = null;
	public boolean bGoToUpdateActivity = false;
    private boolean isStartForeground = false;
    public ArrayList<PInfo> mInstalledAppsInfo;
    /**
     * Starts one below CALL_STATE_IDLE (which is 0) so "no call-state callback yet" is distinct
     * from every real state; the screen receivers treat this sentinel the same as idle.
     */
    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE - 1; // TelephonyManager.CALL_STATE_IDLE이 0으로 고정이기 때문에 다른 값으로 초기화한다.
	
	PhoneStateListener Detector = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			default:
				mPhoneState = state;
				break;
			}
		}
	};

    BroadcastReceiver screenon = new BroadcastReceiver() {
    	public static final String Screen = Intent.ACTION_SCREEN_ON;
		@Override
		public void onReceive(Context context, Intent intent) {
			// A screen-on during a ringing or active call is ignored, so the lock screen never
			// covers the in-call UI; before the first call-state callback the sentinel value
			// counts as idle.
			if (intent.getAction().equals(Screen) && (mPhoneState == TelephonyManager.CALL_STATE_IDLE || mPhoneState == TelephonyManager.CALL_STATE_IDLE - 1)) {
				awake = true;
				onScreenWakeup();
			}
		}    	
    };
    
    BroadcastReceiver screenoff = new BroadcastReceiver() {
    	public static final String Screenoff = Intent.ACTION_SCREEN_OFF;
    	@Override
		public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(Screenoff)) {	
    			onScreenSleep();
			}
		}    	
    };

    private IsActive.Stub ExistStub = new IsActive.Stub() {
		
		@Override
		public boolean Exists() throws RemoteException {
			return exists;
		}
	};
    
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }
    
    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    @SuppressWarnings("deprecation")
	private void startForegroundCompat() {
        // If we have the new startForeground API, then use it.
        if (!isStartForeground) {
        	isStartForeground = true;
    		// Above API 17 a visible notification that opens the main tab activity is built; older
    		// releases receive an empty Notification.
    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    	PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
		    			new Intent(getApplicationContext(), MxLockMainTabActivity.class),
		    			PendingIntent.FLAG_UPDATE_CURRENT);
		    	
		    	Notification notification = new NotificationCompat.Builder(getApplicationContext())
		    			.setContentTitle(getText(R.string.app_name))
		    			.setContentText(getText(R.string.noti_text))
		    			.setSmallIcon(R.drawable.icon)
		    			.setAutoCancel(false)
		    			.setContentIntent(mPendingIntent)
	                	.getNotification();
		    	startForeground(R.string.mx_foreground_service_started, notification);
    		}
	        else {
	            // Fall back on the old API.
		    	startForeground(R.string.mx_foreground_service_started, new Notification());
	        }
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void stopForegroundCompat() {
    	// Guarded by the same flag, so a second stop, or a stop before any start, does nothing.
    	if (isStartForeground) {
    		isStartForeground = false;
    		stopForeground(true);
    	}
    }

    public void updateForegoundState() {
    	 SharedPreferences preferences = DataManager.getSharedPreferences(getApplicationContext());
		 // Foreground mode defaults to on when the "enable_foregound" preference has never been
		 // stored.
		 boolean enable = DataManager.getPreferenceValueBoolean(preferences, "enable_foregound", true);
		 if (enable) {
			 startForegroundCompat();
		 } else {
			 stopForegroundCompat();
		 }
    }
    
    public synchronized static void setTimer(int TimeValue)
	{
    	// Only one hardware-key timer may be pending; calls made while one is waiting are ignored
    	// rather than rescheduled, so the first TimeValue wins.
    	if (!gIsHWKEYTimerWait)
    	{
    		TimerTask task = new TimerTask () {
    			@Override
    			public void run () {
    				// The flag is cleared before messaging the lock activity so that a setTimer
    				// call from the handling code can schedule a new wait.
    				gIsHWKEYTimerWait = false;
    				if(MxLockScreenLockActivity.m_this != null && MxLockScreenLockActivity.m_this.getHandler() != null) {
                        MxLockScreenLockActivity.m_this.getHandler().sendEmptyMessage(0);
                    }
    			}
    		};

    		gIsHWKEYTimerWait = true;
    		gHWKEYTimer = new Timer();
    		gHWKEYTimer.schedule(task,TimeValue);
    	}
	}
    
    public synchronized static void cancelTimer() {
    	// gHWKEYTimer is only cancelled while a wait is pending, which avoids touching a timer
    	// that was never created.
    	if (gIsHWKEYTimerWait)
    		gHWKEYTimer.cancel();

    	gIsHWKEYTimerWait = false;
    }
	
    private void initHandler() {
		// The handler is recreated on every onStartCommand, so gethandler() returns null until the
		// first start command and callers must check for that.
		mxlockHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// ERRORTOAST carries its text in msg.obj; a non-String obj is dropped silently.
				// Every other what value is treated as a lock state change.
				if (msg.what == ERRORTOAST) {
					if (msg.obj instanceof String) {
						handleErrorEvent((String) msg.obj);
					}
				}
				else {
					handleLockEvent(msg.what);
				}
			}
		};
	}
    
    public static MxLockService GetService() {
    	if(mxlockServiceHandler!=null) return mxlockServiceHandler;
    	return null;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return ExistStub;
	}

	public void onCreate() {
		mxlockServiceHandler = this;
		super.onCreate();
	}

	/**
	 * Receivers are unregistered and the status reset before the static service reference is
	 * cleared, so no broadcast reaches a half-destroyed service.
	 */
	public void onDestroy() {
		pause();
		setstatus(NOT);		
		// tm is assigned only in onStartCommand; a service that was only bound has none.
		if (tm != null) tm.listen(Detector, PhoneStateListener.LISTEN_NONE);
		if(MxLockScreenLockActivity.m_this!=null) {
			MxLockScreenLockActivity.m_this.finish();
		MxLockScreenLockActivity.m_this=null;
		}
		
		mxlockServiceHandler = null;
		DestroySmaxContent();
		stopForegroundCompat();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handleCommand runs first so that an explicit FOREGROUND or BACKGROUND action is applied
		// before the rest of the start-up work.
		super.onStartCommand(intent, flags, startId);
		handleCommand(intent);
		UpdatePreference();
		// activate is idempotent through the active flag, so repeated start commands register the
		// screen receivers only once.
		activate();		
		tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		assert tm != null;
		tm.listen(Detector, PhoneStateListener.LISTEN_CALL_STATE); 
		initHandler();
		MxLockManager.setEnabled(getApplicationContext(), true);
		gDpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The sound manager survives repeated start commands and is only built once per service
		// instance.
		if( mSoundManager == null) {
			mSoundManager = new MxLockSoundManager();
			mSoundManager.initSounds(getBaseContext());
			mSoundManager.addSound(1, R.raw.sound);
		}
		exists = true;
		MakeSmaxContent(getApplicationContext());
		
		// A boot flag has priority over a theme-change request; each flag is cleared before
		// locking so the lock starts once per request.
		if(MxLockManager.getIsBoot(getApplicationContext())) {
			MxLockManager.setIsBoot(getApplicationContext(), false);
			StartScreenLock(getApplicationContext());
		}
		else if (MxLockManager.getIsThemeChangeGoLockScreen(getApplicationContext()) && MxLockManager.getEnabled(getApplicationContext())) {
			MxLockManager.setIsThemeChangeGoLockScreen(getApplicationContext(), false);
			StartScreenLock(getApplicationContext());
		}		
		
		// START_REDELIVER_INTENT makes the system restart the service with the last intent, so the
		// handleCommand action is replayed after a kill.
		return Service.START_REDELIVER_INTENT;
	}
	
    void handleCommand(Intent intent) {
        if (intent != null) {
            if (ACTION_FOREGROUND.equals(intent.getAction())) {
            	SharedPreferences preferences = DataManager.getSharedPreferences(getApplicationContext());
		        boolean enable = DataManager.getPreferenceValueBoolean(preferences, "enable_foregound", true);
		        if (enable) {
                	startForegroundCompat();
		        }
            } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
            	stopForegroundCompat();
            }
        }
    }
    
    public boolean get_awake()
    {
        return awake;
    }
    
    public void set_awake(boolean val)
    {
        awake = val;
    }
    
    void activate() {
        if (!active) {
        	IntentFilter onfilter  = new IntentFilter(Intent.ACTION_SCREEN_ON);	        
	        IntentFilter offfilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	        
	        registerReceiver(screenon, onfilter);	        
	        registerReceiver(screenoff, offfilter);	        
	        active = true;
        }
    }
    
    void pause() {
    	if (active) {
    		unregisterReceiver(screenon);
    		unregisterReceiver(screenoff);
    		active = false;
    		MxLockManager.setEnabled(getApplicationContext(), false);
    	}
    }
	
	public void onScreenWakeup() {
		StartScreenLock(getApplicationContext());
		if(bGoToUpdateActivity) {
			bGoToUpdateActivity = false;
			Intent intent = new Intent(getApplicationContext(), MxLockUpdateActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
	}
	
	public void onScreenSleep() {
		// Same call-state gate as screen-on: the lock is only prepared when no call is ringing or
		// active, or no state has been reported yet.
		if (mPhoneState == TelephonyManager.CALL_STATE_IDLE || mPhoneState == TelephonyManager.CALL_STATE_IDLE - 1) {
			// tryLock only starts the lock when the status is still SCREENLOCKSMAXMAKING, so this
			// must be set immediately before the call.
			setstatus(SCREENLOCKSMAXMAKING);
			tryLock();
		}
	}
	
	public boolean IsAwake() {
    	return this.awake;
    }
	
	private void handleErrorEvent(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Start and pause both go back to SCREENLOCKENABLE and end resets to NOT; the password states
	 * and any unknown value leave the status unchanged.
	 */
	private void handleLockEvent(int newstate) {
		switch(newstate) {
			case SCREENLOCKSTART:
				setstatus(SCREENLOCKENABLE);
				break;
			case SCREENLOCKPAUSE:
				setstatus(SCREENLOCKENABLE);
				break;
			case SCREENLOCKEND:
				setstatus(NOT);
				break;
			case PASSWORDSTART:
				break;
			case PASSWORDEND:
				break;
		}
	}
	
	public static int getstatus() {
		return currentStatus;
	}
	
	private void setstatus(int value) {
		currentStatus = value;
	}
	
	public static Handler gethandler() {
		return mxlockHandler;
	} 
	
	protected void tryLock() {
		// If another event has moved the status away from SCREENLOCKSMAXMAKING, the pending lock
		// is dropped and the status is reset to NOT instead of launching.
		if (getstatus() != SCREENLOCKSMAXMAKING) {
			setstatus(NOT);
		} else {
			StartScreenLock(getApplicationContext());
		}
		
	}
	
	private void StartScreenLock(Context context) {
		// isRunning keeps repeated wake, sleep, boot or theme triggers from stacking several lock
		// activities; it is set to true here after launching, and is never cleared in this class.
		if(MxLockScreenLockActivity.isRunning == false) {
			Intent blackscreen;
			if (Utilities.getMetaDataIsFullScreen(getApplicationContext())) {
				blackscreen = new Intent(context, BlackScreenFull.class);
			} else {
				blackscreen = new Intent(context, BlackScreen.class);
			}
			// NEW_TASK is required because the activity is started from a Service context;
			// NO_HISTORY keeps the black screen out of the back stack.
			blackscreen.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(blackscreen);
			MxLockScreenLockActivity.isRunning = true;
		}
		
	}
	
	public void UpdatePreference()
	{
		gAlertSetting = MxLockManager.getAlertSetting(getApplicationContext());
		gHwUnLock	  = MxLockManager.getHardwareUnlock(getApplicationContext());
		gLockEnabled  = MxLockManager.getEnabled(getApplicationContext());
	}
	
	private String mCurrentTheme = "";
    
    public void MakeSmaxContent(Context context) {
    	String currentThemePackage = MxLockManager.getSelectPackage(context);
    	tLog.e("currentThemePackage : " + currentThemePackage + " / mCurrentTheme : " + mCurrentTheme);
    	// An empty or missing theme package falls back to this app's own package and theme name;
    	// clearing mCurrentTheme forces the reload below.
    	if(currentThemePackage == null || currentThemePackage.isEmpty()) {
    		mCurrentTheme = "";
    		MxLockManager.setSelectTheme(context, this.getString(R.string.theme_name));
    		MxLockManager.setSelectPackage(context, context.getPackageName());
    	}
    	// The asset is reloaded only when nothing is loaded or the selected package has changed,
    	// so repeated start commands with the same theme reuse the loaded content.
    	if (SmaxView.mRes == null || !mCurrentTheme.equals(currentThemePackage)) {
	    	DestroySmaxContent();
	    	Resources mRes = null;
	    	
	    	try {
				mRes = context.getPackageManager().getResourcesForApplication(currentThemePackage);
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
			}
			
	    	// If the theme package cannot be resolved, this app's resources are used and the
	    	// selection is reset, so mCurrentTheme always names a package whose resources were
	    	// loaded.
	    	if(mRes == null) {
	    		mRes = getResources();
	    		MxLockManager.setSelectTheme(context, this.getString(R.string.theme_name));
	    		MxLockManager.setSelectPackage(context, context.getPackageName());
			}
	    	
	    	mCurrentTheme = MxLockManager.getSelectPackage(context);
	    	AssetManager assetManager = mRes.getAssets();
	    	byte[] buf = null;
			try {
				InputStream is = assetManager.open("MXLock/WVGA/theme/lock.smax", AssetManager.ACCESS_BUFFER);
				// available() is used as the file size, which assumes ACCESS_BUFFER returns the
				// whole asset; on IOException SmaxView.buf keeps the null that DestroySmaxContent
				// set.
				long filesize = is.available();
				buf = new byte[(int)filesize];
				is.read(buf);
				is.close();
				SmaxView.buf = buf;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			SmaxView.mRes = mRes;
				
			boolean support = Utilities.getMetaDataHasBackgroundView(context);
			
			if(support) {
				mSmaxView = new SmaxView(context, true, 0, 0);
			} else {
				mSmaxView = new SmaxView(context, false, 0, 0);
			}
	    }
    	else {
    		tLog.e("not update. this same content.");
    	}
	}
    
    public void DestroySmaxContent() {
    	tLog.e(getClass().getSimpleName(), "DestroySmaxContent");
    	// The GL thread is stopped and its EGL context destroyed before the view reference is
    	// dropped; the static buffer and resources are always cleared, even when no view exists.
    	if(mSmaxView != null) {
    		mSmaxView.mGLThread.stopEglDestroy();
    		mSmaxView.mGLThread.interrupt();
    		mSmaxView = null;
    	}
		SmaxView.buf = null;
		SmaxView.mRes = null;
		
		System.gc();
    }
    
    /**
     * Keeps the app chosen in MxLockInstallAppView for the lock content: index is a position in
     * the same launcher-app list the picker shows.
     */
    public void setUserAppImage(int index) {
    	ArrayList<PInfo> apps = MxLockManager.getInstalledApps(getApplicationContext());
    	mInstalledAppsInfo = new ArrayList<PInfo>();
    	if (index >= 0 && index < apps.size()) mInstalledAppsInfo.add(apps.get(index));
    }
    
    public SmaxView GetSmaxView() {
    	return mSmaxView;
    }
    
    public View GetSmaxParentView() {
		return mSmaxParentView;
	}
    
    @Override
    public void onLowMemory() {
    	tLog.e(getClass().getSimpleName(), "onLowMemory");
    	super.onLowMemory();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	tLog.e(getClass().getSimpleName(), "onTaskRemoved");
    	super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onTrimMemory(int level) {
    	tLog.e(getClass().getSimpleName(), "onTrimMemory level : " + level);
    	super.onTrimMemory(level);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	tLog.e(getClass().getSimpleName(), "onUnbind");
    	return super.onUnbind(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	tLog.e(getClass().getSimpleName(), "onConfigurationChanged");
    	super.onConfigurationChanged(newConfig);
    	
    }
    
    @Override
    public void onRebind(Intent intent) {
    	tLog.e(getClass().getSimpleName(), "onRebind");
    	super.onRebind(intent);
    }
}
