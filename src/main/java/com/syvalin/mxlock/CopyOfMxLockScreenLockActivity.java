/*
 * Runs a lock screen activity that hosts a SmaxView obtained from MxLockService, layers an overlay
 * panel and optional theme background and foreground views around it, and forwards device events
 * into the SmaxView as string-array messages. onCreate picks the window theme, binds the SmaxView
 * and attaches the background theme view. onResume rebinds and resets the SmaxView and registers
 * the missed call, battery and sensor sources the SmaxView marks as in use; onPause undoes this.
 * Unlock requests from the content store a command array, and when the overlay reports an unlock
 * the matching app is launched. Static fields such as mStatus and m_this let other classes see
 * whether the lock screen is active, and notifications reach the service through its handler.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralbetro.mmi.ThemeViewConnector;
import com.ralbetro.mmi.ThemeViewInterface;
import com.ralbetro.tialock.GoogleAnalyticsHelper;
import com.ralbetro.tialock.SupportServiceHelper;
import com.ralbetro.tialock.TiaAdBanner;
import com.ralbetro.tialock.util.DisplayHelper;
import com.ralbetro.tialock.util.Utilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CopyOfMxLockScreenLockActivity extends Activity {

    /**
     * Set in onResume and cleared in onDestroy; the content observer reaches the current instance
     * through it, so missed-count messages are sent only while it is non-null.
     */
    public static CopyOfMxLockScreenLockActivity m_this = null;
    
    /**
     * True from onCreate or initialization until onPause or onDestroy; both sensor listeners drop
     * events while it is false, and GetScreenLockFocus reports it.
     */
    public static boolean mStatus = false;
    /**
     * Set by onResume and cleared only by onDestroy, so it stays true while the activity is paused
     * but not yet destroyed.
     */
    public static boolean isRunning = false;
    /**
     * Counts filled by updateFromProvider and sent by sendMissCallMessage; mMissedMms is sent but
     * not updated in this class.
     */
    public static int mMissedCall = 0;
    public static int mMissedSms = 0;
    public static int mMissedMms = 0;
    /**
     * Raised when the overlay asks for the theme settings screen and cleared again on the next
     * onResume.
     */
    public static boolean isThemeChange = false;
    
    /**
     * Values sent with BATTERYCHANGED: mCharging is 1 only while the status extra reports
     * charging, and mBatteryLevel is the percentage computed in onBatteryChanged.
     */
    public int mCharging = 0;
    public int mBatteryLevel = 0;
    
    /**
     * Stream used both by setVolumeControlStream and by the manual volume handling in
     * dispatchKeyEvent, so volume keys on this screen change this stream.
     */
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;
	
    private MxLockService mService;
    private SmaxView mSmaxView;
    private ViewGroup mTiaCoreView;
    private TiaLockScreenOverView mOverView;
    private Handler mHandler;

    /**
     * Command array from the last FSComUnLockEvent; index 1 selects what fsCommandUnLock launches,
     * and it is cleared when the panel closes or after the launch.
     */
    private String[] mFscommadArray;

    private final String EVENT_LABEL = "LOCKSCREEN_ON";
    private final String EVENT_ACTION = "ONCEADAY";

    //Theme View Registration @{
    private ThemeViewInterface mBackgroundView = null;
    private ThemeViewInterface mForegroundView = null;
    //Theme View Registration @}
    
    View mWView = null;
    /**
     * Shake detection state: the latest accelerometer sample, the previous accepted sample, the
     * last computed speed and the time of the last accepted sample.
     */
    private float x,y,z;  
    private float lastX,lastY,lastZ;  
    private float speed;  
    private long lastTime;
    
    /**
     * True after one fast sample; a slow sample resets it.
     */
    private boolean isSnap;
    
    private static final int DATA_X = 0;
    private static final int DATA_Y = 1;
    private static final int DATA_Z = 2;
    
    /**
     * Compared against the scaled speed computed in the accelerometer listener, not against a
     * physical unit.
     */
    private static final int SHAKE_THRESHOLD = 700;
    
    /**
     * Callbacks from TiaLockScreenOverView that tie the overlay panel to this activity and its
     * SmaxView.
     */
    TiaLockScreenOverView.onOverViewListener mOverViewListener = new TiaLockScreenOverView.onOverViewListener() {        
        
		@Override
        public void onPanelState(boolean isOpen) {
            // Closing the panel drops a pending command, so a later unlock launches nothing extra.
            if(!isOpen) {
                mFscommadArray = null;
            }
        }
        
        @Override
        public void onThemeChange() {
            // Raises isThemeChange until the next onResume, then opens the main tab activity
            // directly on its theme setting action.
            isThemeChange = true;
            System.gc();
            Intent intent = new Intent(CopyOfMxLockScreenLockActivity.this, MxLockMainTabActivity.class);            
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(MxLockMainTabActivity.ACTION_THEME_SETTING);
            startActivity(intent);
        }
        
        @Override
        public void onUnLock() {
            tLog.e("------------------------------------");
            // Launches the app chosen by the pending command before the SmaxView stops, then
            // clears the command so it fires once.
            if(mFscommadArray != null){           
            	fsCommandUnLock();
                mFscommadArray = null;
            }
            
            mSmaxView.StopSmaxViewActivity();
        }

		@Override
		public boolean onDispatchKeyEvent(KeyEvent event) {
			// Returns true to consume the event; only volume-key events not handled by the
			// hardware-unlock timer return false.
			boolean result = true;
			
			if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ) {

				// With hardware-key unlock enabled, a long-press down event arms the service
				// timer, and an up event cancels it while the timer is still waiting.
				if ((MxLockService.gHwUnLock) && (event.isLongPress())) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						MxLockService.setTimer(2000);
						return result;
					}
					else if(event.getAction() == KeyEvent.ACTION_UP && MxLockService.gIsHWKEYTimerWait) {
						MxLockService.cancelTimer();
						return result;
					}
				}
				result = false;
			}
			else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
				// Back is split in two: key down lets the overlay handle back, key up reports a
				// BACK hard key event to the SmaxView.
				if(event.getAction() == KeyEvent.ACTION_DOWN){
				    if( mOverView != null ) {
                        mOverView.onBackPressed();
                    }
				}else if(event.getAction() == KeyEvent.ACTION_UP) {
					if(mSmaxView != null){
						String[] params = {"Common","HARD_KEY","BACK"};
						mSmaxView.sendExtendedEventWrapper(params, params.length);
					}
				}
			}
			return result;
		}

        @Override
        public void stopSmaxView() {
            // Pause then lock here, unlock then resume in resumeSmaxView, the same order onPause
            // and onResume use.
            if(mSmaxView != null) {
            	mSmaxView.onPause();
                mSmaxView.lock();
            }
        }

        @Override
        public void resumeSmaxView() {
            if(mSmaxView != null) {
				mSmaxView.unlock();
				mSmaxView.onResume();
            }
        }
 
        
    };

	private Timer mBannerCloseTimer;
    
    private TeemoDialog mTeemoDialog;
	
	/**
	 * Chooses where showToast sends text: the overlay when true, otherwise an ERRORTOAST message
	 * carrying the text to the service.
	 */
	private boolean isToast = true;
	/**
	 * Registered by registerBattery; ACTION_BATTERY_CHANGED is a sticky broadcast, so the current
	 * state arrives right after registration and each later change is passed on to the SmaxView.
	 */
	BroadcastReceiver mBRBattery = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				onBatteryChanged(intent);
				String[] params = { "BATTERYCHANGED",
					 	String.valueOf(mCharging),
					 	String.valueOf(mBatteryLevel)};
				// Sends the action, charging flag and level, for example BATTERYCHANGED, 1, 90
				// while charging at 90 percent.
				mSmaxView.sendExtendedEventWrapper(params, 3);
 			}
		}
	};
	
	/**
	 * True while both sensor listeners are registered through sensorOn; it guards against
	 * registering or removing them twice.
	 */
	private Boolean mResisterSensor = false;
    SensorEventListener mAccelerometerListner  = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only accelerometer events count, and only while the lock screen is active.
			if(mStatus && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				long timeStamp = System.currentTimeMillis();
				long gabrageOfTime = timeStamp - lastTime;
				// Samples closer than 100 ms to the last accepted one are skipped entirely,
				// including the update of the previous values. On the very first sample lastTime
				// is 0, so the gap is huge and the speed comes out near zero.
				if (gabrageOfTime > 100) {  
					lastTime = timeStamp;
					x = event.values[DATA_X];
					y = event.values[DATA_Y];
					z = event.values[DATA_Z];  
				    // Speed is the change in the summed axes per millisecond times 10000; a sum
				    // moving from 9.8 to 19.8 over 120 ms gives 10 / 120 * 10000, about 833, which
				    // is above the threshold.
				    speed = Math.abs(x+y+z - lastX - lastY - lastZ) / gabrageOfTime * 10000;  
			
				
	                if (speed > SHAKE_THRESHOLD)
	                {
	                	// A shake is reported on the second fast sample in a row
	                	if(!isSnap)
	                		isSnap = true;
	                	else
	                	{
	                		String[] params = { "SHAKE_HANDLER", 
						 	Float.toString(speed)};
					 	  
	                		mSmaxView.sendExtendedEventWrapper(params, 2);
		                	isSnap = false;
	                	}
	                }
	                else
	                	isSnap = false;

	                // Previous values are kept from every accepted sample, fast or slow, so the
	                // next speed is measured against this one.
	                lastX = event.values[DATA_X];  
	                lastY = event.values[DATA_Y];  
	                lastZ = event.values[DATA_Z]; 
 
				}
			}
		}
    };

    /**
     * Turns orientation events into tilt messages while the lock screen is active.
     */
    private SensorEventListener mOrientationListener = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {	
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(mStatus){
				 // For the orientation sensor values[0] is azimuth, values[1] pitch and values[2]
				 // roll; the roll is halved, so a roll of 31.4 becomes 15.7 and is later sent as
				 // 15.
				 move(event.values[2]/2, event.values[1], event.values[0]);
			}

		}
    };

    /**
     * Tilt values from the previous orientation event, used by move to suppress small changes.
     */
    public float premx = 0, premy = 0;
    final int paramNummm = 4;
    /**
     * Reused for every tilt message: slots 1 to 3 are overwritten with x, y and azimuth before
     * each send, so the same array object reaches the SmaxView every time.
     */
    String[] params = {
    		"G_SENCER_HANDLER", 
            "                ", 
            "                ", 
            "                "
            };
    
    // MissedCall,SMS
	MxLockContentObserver mObserver = new MxLockContentObserver();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    tLog.e("------------------------------------");
	    
		// Manifest metadata picks one of four themes: translucent when a theme background view is
		// drawn behind the content, fullscreen when requested. The theme has to be set before
		// super.onCreate and setContentView so the window and the inflated views use it.
		boolean hasBackground = Utilities.getMetaDataHasBackgroundView(getApplicationContext());
		if (Utilities.getMetaDataIsFullScreen(getApplicationContext())) {
            //Black NoTitleBar FullScreen or TranslucentNoTitleBarFullScreen
		    if ( hasBackground ){
	            setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		    }else {
	            setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		    }
        } else {
            //Black NoTitleBar or TranslucentNoTitleBar
            if ( hasBackground ){
                    setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            }else {
                    setTheme(android.R.style.Theme_Black_NoTitleBar);
            }
        }
		
		//Fading Animation Modify 
	   overridePendingTransition(0,0);
		
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.lockscreen);
        mBaseView = findViewById(R.id.base);

        // Lets the activity show above the keyguard and dismiss a non-secure one;
        // onAttachedToWindow sets the same flags again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        mService = MxLockService.GetService();
        // finish does not return from onCreate, so the remaining setup still runs; initialization
        // repeats the service lookup and finishes again if it still fails.
        if(mService == null){
               finish();
        }
        
        mStatus = true;

        // Handler that exits the lock screen on any message
        mHandler = new Handler() {
            // getHandler exposes this handler, so any class holding it can close the lock screen
            // by sending a message of any kind.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ExitLock();
            }
        };

        setVolumeControlStream(mAudioStreamType);
        
        // Set system lock flags
        MxLockManager.setSystemLock(this, true);

        // Google Analytics
        GoogleAnalyticsHelper.sendScreenEvent(this);
        
        // Binds the SmaxView now so the layout has content before the first resume; onResume calls
        // it again to pick up a view the service replaced.
        initialization();
        
        //Theme View Registration @{
        if ( hasBackground ){
            // The background connector loads its view from the selected theme package; when it
            // yields no view it is destroyed and dropped, so later lifecycle calls skip it.
            if ( mBackgroundView == null){
                String themePackageName = MxLockManager.getSelectPackage(this);
                mBackgroundView = new ThemeViewConnector(this, themePackageName, ThemeViewConnector.TYPE_BACKGROUND);
            }
            if( mBackgroundView.getView() != null ){
                ViewGroup v  = (ViewGroup) findViewById(R.id.background_view);
                v.addView( mBackgroundView.getView() , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT) );
            }else {
            	mBackgroundView.onDestroy();
                mBackgroundView = null;
            }
        } else {
            if ( mBackgroundView != null ){
            	mBackgroundView.onDestroy();            	
            	mBackgroundView = null;
            }
        }
        //Theme View Registration @}

		topBannerInit();
		
        // Reports the analytics event together with the selected theme package, which may be null.
        String themePackageName = MxLockManager.getSelectPackage(this);
        if ( themePackageName != null ) {
            GoogleAnalyticsHelper.sendEvent(this, EVENT_ACTION, themePackageName, true);
        } else {
            GoogleAnalyticsHelper.sendEvent(this, EVENT_ACTION, themePackageName, true);
        }
	}

    @Override
    protected void onRestart() {
        tLog.e("------------------------------------");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        tLog.e("------------------------------------");
        super.onStart();
        // Google Analytics
        GoogleAnalyticsHelper.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        tLog.e("------------------------------------");
        super.onStop();
        // Google Analytics
        GoogleAnalyticsHelper.reportActivityStop(this);
    }

	@Override
	protected void onResume() {
	    tLog.e("------------------------------------");
		super.onResume();
        // Publishes this instance and the running state before any SmaxView work, so the content
        // observer can reach it.
        isRunning = true;
        m_this = this;
        isThemeChange = false;
		
        // Rebinds the SmaxView in case the service replaced it while paused, then unlocks and
        // resumes it in the reverse of the onPause order.
        initialization();
        mSmaxView.unlock();
        mSmaxView.onResume();        
		
		// Sends a RESET event with argument 0 to the SmaxView on every resume.
		String[] params = { "RESET",
				 	"0"};		
		mSmaxView.sendExtendedEventWrapper( params,2);
		
		// Registers only the sources the SmaxView marks as used and not yet active, so repeated
		// resumes do not register them twice.
		registerAll(true);		
		
        // Passes a Launcher onResume notice to the content through the REFLECT command; onPause
        // sends the matching onPause.
        String cmd = "REFLECT";
        String[] arg = {"Launcher", "onResume"};
        mSmaxView.callback_fscommand2(cmd, arg.length, arg);
        
        //Theme View Registration @{
        if(mBackgroundView !=null){
            mBackgroundView.onResume();
        }
        if(mForegroundView !=null){
            mForegroundView.onResume();
        }
        //Theme View Registration @}
        
        // Status Bar Touch Control
        setStatusBarCover((int)DisplayHelper.convertToPxFromDp(this,30f));

        topBannerOnResume();
        
        SupportServiceHelper.StartService(this);
	}

	@Override
	protected void onPause() {
	    tLog.e("------------------------------------");
	    super.onPause();

        // Cancelling the close timer here means onResume restarts the 30-second countdown from
        // zero if the banner is still showing.
        topBannerOnPause();
	    
        // The cover window is removed on every pause so it does not stay over the status bar once
        // another screen is in front.
        clearStatusBarCover();
        
        //Theme View Registration @{
        if(mBackgroundView !=null){
            mBackgroundView.onPause();
        }
        if(mForegroundView !=null){
            mForegroundView.onPause();
        }
        //Theme View Registration @}
        
        String cmd = "REFLECT";
        String[] arg = {"Launcher", "onPause"};
        mSmaxView.callback_fscommand2(cmd, arg.length, arg);
        mSmaxView.onPause();
        mSmaxView.lock();
        
        // Tells the service the lock screen paused, after the SmaxView has been locked.
        sendMsgMxLockService(MxLockService.SCREENLOCKPAUSE);
		
		// Unregisters observer, receiver and sensors, then clears mStatus so late sensor callbacks
		// are ignored.
		registerAll(false);
        
        mStatus = false;
        // Uses the lock screen fade-out as the exit animation.
        overridePendingTransition(0, R.anim.lockscreen_fadeout);
	}

    
    @Override
    protected void onDestroy() {
        tLog.e("------------------------------------");
    	super.onDestroy();
    	// A no-op when onPause has already removed the cover.
    	clearStatusBarCover();
    	
    	m_this = null;
        isRunning = false;                
        
        // The service gets SCREENLOCKEND and then LOCKSCREENDESTROYEND, in that order, provided it
        // has a handler.
        sendMsgMxLockService(MxLockService.SCREENLOCKEND);
        sendMsgMxLockService(MxLockService.LOCKSCREENDESTROYEND);
        
        topBannerOnDestroy();
        
        if(mTiaCoreView != null) {
            mTiaCoreView.removeAllViews();
      	    mTiaCoreView = null;
        }
        //Theme View Registration @{
        if(mBackgroundView !=null){
               mBackgroundView.onDestroy();
        }
        if(mForegroundView !=null){
            mForegroundView.onDestroy();
        }
        //Theme View Registration @}
        
        mStatus = false;
        // Dismisses the overlay and its dialog so no window stays attached to the destroyed
        // activity.
        removeOverView();

        RecycleUtils.recursiveRecycle(this.getWindow().getDecorView());
        System.gc();
    }

    @Override
    public void onAttachedToWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Reapplies the show-when-locked flags once the window is attached, then queries
        // MxLockManager with the application context.
        MxLockManager.getSystemLock(getApplicationContext());
        super.onAttachedToWindow();
    }

    @Override
    protected void onUserLeaveHint() {
        tLog.e("--------------------------------");
        // A user action such as Home finishes the lock screen; launches from fsCommandUnLock carry
        // FLAG_ACTIVITY_NO_USER_ACTION, which suppresses this callback for them.
        finish();
        super.onUserLeaveHint();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); 
        // The overlay is built lazily on the first focus change after the window exists, and
        // rebuilt only after removeOverView has cleared it.
        if( mOverView == null ){
            drawOverView();
        }
            
    }
    
    // Add Handler
	private void sendMsgMxLockService(int evt)
	{
		// Messages are dropped silently when the service has no handler.
		Handler handler = MxLockService.gethandler();
		if (handler != null)
		{
			handler.sendMessage(Message.obtain(handler, evt));
		}
	}

	// Add Handler
	private void sendMsgMxLockService(int evt, String msg)
	{
		// Same as above but with the text as the message object; showToast uses it for ERRORTOAST.
		Handler handler = MxLockService.gethandler();
		if (handler != null)
		{
			handler.sendMessage(Message.obtain(handler, evt,msg));
		}
	}

	private void initialization() {
	    // Looks the service up again after ExitLock cleared it; finishes and returns when it is
	    // still missing, leaving mSmaxView unchanged.
	    if(mService == null) {
	        mService = MxLockService.GetService();
	        if(mService == null) {
                finish();
                return;	        
	        }
	    }
	    
	    // The tiacore container is looked up once and kept until ExitLock or onDestroy clears it.
	    if(mTiaCoreView == null) {
            mTiaCoreView = (ViewGroup) findViewById(R.id.tiacore);	        
	    }
		
	    // Rebinds when there is no view yet or the service now holds a different one; the
	    // container is cleared first so the old view is detached and the current SmaxView is its
	    // only child.
	    if(mSmaxView == null || mSmaxView != mService.GetSmaxView()) {
            mTiaCoreView.removeAllViews();
	        
            mSmaxView = mService.GetSmaxView();
	        // If the service has no view yet it is asked to build the content, and the view is
	        // fetched again.
	        if(mSmaxView == null){
	            mService.MakeSmaxContent(getApplicationContext());
	            // After Make Content
	            mSmaxView = mService.GetSmaxView();
	        }    
            if(mSmaxView == null) {		// mSmaxView must be not null
                finish();
                return;
            }
            
	        mTiaCoreView.addView(mSmaxView, new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));	        
	    }
        
        // An existing overlay is reset on every bind, which happens on each onResume.
        if(mOverView != null) {
            mOverView.reset();
        }
        
        mStatus = true;
	}

	public Handler getHandler() {
		return mHandler;
	}

    /**
     * Synchronized on this activity, like sensorOn. true registers each used source; false removes
     * each source whose active flag is set and clears that flag. The flags live on the SmaxView,
     * so they follow the view rather than this activity.
     */
    private synchronized void registerAll(boolean flag)
    {
        if (flag) {
            registerMissCallMessage();
            registerBattery();
            registerSensor();
        } else {
            if(mSmaxView.mMissCallMessage.isActive()) {
                unregisterObserver();
                mSmaxView.mMissCallMessage.setActive(false);            
            }            
            
            if(mSmaxView.mBattery.isActive()) {
                unregisterBattery();
                mSmaxView.mBattery.setActive(false);            
            }       
            
            if(mSmaxView.mSensor.isActive()) {
                sensorOn(false);
                mSmaxView.mSensor.setActive(false);            
            }              
        }
    }
        
	public void registerMissCallMessage() {		           

        // Registers only when the SmaxView uses missed-call counts and is not already observing,
        // then loads the counts at once; sending happens later from the observer.
        if ((mSmaxView.mMissCallMessage.isUse())
                        && !(mSmaxView.mMissCallMessage.isActive())) {
                        registerObserver();
                        updateFromProvider();
                        mSmaxView.mMissCallMessage.setActive(true);
         }         
	}
        
	public void registerSensor() {
	        // The active flag is set even when sensorOn registers nothing because the gravity
	        // sensor setting is off; sensorOn(false) then does nothing thanks to its own guard.
	        if ((mSmaxView.mSensor.isUse())
                && !(mSmaxView.mSensor.isActive())) {
                sensorOn(true);
                mSmaxView.mSensor.setActive(true);
        }		
	}
		
    /**
     * Returns true for every key event, so volume and back keys are handled here instead of by the
     * system.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// With hardware-key unlock on, any long-press event enters this branch, but only a volume
		// key down arms the timer; other long-pressed keys are swallowed.
		if ((MxLockService.gHwUnLock) && (event.isLongPress())) {
			if(event.getAction() == KeyEvent.ACTION_DOWN && ( event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ) )
			{
				MxLockService.setTimer(2000);
			}
		}
		else if( (MxLockService.gHwUnLock) && ( MxLockService.gIsHWKEYTimerWait ) 
				&& ( event.getAction() == KeyEvent.ACTION_UP )
				&& ( event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||  event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN))
		{
			// A volume key up while the timer is still waiting cancels the pending timer.
			MxLockService.cancelTimer();
		}
		else if(event.getAction() == KeyEvent.ACTION_DOWN){
			// Volume keys step the stream by one within 0 to its maximum and play the feedback
			// sound; at either end the key does nothing.
			if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ){
				AudioManager am = (AudioManager) this
						.getSystemService(AUDIO_SERVICE);
				int curVol = am.getStreamVolume(mAudioStreamType);
				int maxVol = am.getStreamMaxVolume(mAudioStreamType);
				if (curVol < maxVol) {
					am.setStreamVolume(mAudioStreamType, curVol + 1,
							AudioManager.FLAG_PLAY_SOUND);
				}
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
				AudioManager am = (AudioManager) this
						.getSystemService(AUDIO_SERVICE);
				int curVol = am.getStreamVolume(mAudioStreamType);
				if (curVol > 0) {
					am.setStreamVolume(mAudioStreamType, curVol - 1,
							AudioManager.FLAG_PLAY_SOUND);
				}
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
                if( mOverView != null ) {
                    mOverView.onBackPressed();
                }
			}
		}else if(event.getAction() == KeyEvent.ACTION_UP){
			// Back up is reported to the SmaxView as a hard key event; back down went to the
			// overlay.
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
			 	String[] params = {"Common","HARD_KEY","BACK"};
			 	mSmaxView.sendExtendedEventWrapper(params, params.length);
			}
		}
		return true;
	}
	
	/**
	 * Builds the overlay once. With a theme background the overlay goes into a TeemoDialog, a
	 * separate window above the activity, so touches have to be forwarded; otherwise it is added
	 * to the overView container in the layout.
	 */
	public void drawOverView() {
		if (mOverView == null) {

			mOverView = new TiaLockScreenOverView(this);
			mOverView.setOnOverViewListener(mOverViewListener);

			// Request OverView layout @{
	        if(Utilities.getMetaDataHasBackgroundView(getApplicationContext())) {
	            if(Utilities.getMetaDataIsFullScreen(getApplicationContext())) {	                
                    mTeemoDialog = new TeemoDialog(this, R.layout.lockscreen_overview, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	            } else {
                    mTeemoDialog = new TeemoDialog(this, R.layout.lockscreen_overview);	                        
	            }
                        
			    mTeemoDialog.addContentView(mOverView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			    // Each dialog touch goes first to the background theme view, then to the SmaxView,
			    // whose result decides whether the touch is consumed.
			    TeemoDialog.OnTouchEventListener touch = new TeemoDialog.OnTouchEventListener() {
					@Override
					public boolean onTouchEvent(MotionEvent touch) {
						if(mBackgroundView != null && mBackgroundView.getView() != null) {
						    mBackgroundView.getView().dispatchTouchEvent(touch);
				        }
						return mSmaxView != null ? mSmaxView.onTouchEvent(touch) : false;
					}
			    };
			    mTeemoDialog.setOnTouchEventListener(touch);
			    mOverView.show();
		        mTeemoDialog.show();
		        
		        // The dialog is its own window, so it needs the same show-when-locked flags as the
		        // activity.
		        mTeemoDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		        
	        } else {
	            ViewGroup parentView = (ViewGroup) findViewById(R.id.overView);	        
	            parentView.addView(mOverView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));     
	            mOverView.show();
	        }
	        // Request OverView layout @}
	        
	        //Theme View Registration @{
	        if ( Utilities.getMetaDataHasForegroundView(getApplicationContext()) ){
	            String themePackageName = MxLockManager.getSelectPackage(this);
	            mForegroundView = new ThemeViewConnector(this, themePackageName, ThemeViewConnector.TYPE_FOREGROUND);
	            if( mForegroundView.getView() != null ){
	            	mForegroundView.onResume();
	                ViewGroup v  = (ViewGroup) mOverView.getView().findViewById(R.id.foreground_view);
	                if(v != null){
	                    v.addView( mForegroundView.getView() , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT) );
	                    v.setVisibility(View.VISIBLE);
	                }
	            }else {
	                mForegroundView = null;
	            }
	        } else {
	            if(mForegroundView != null){
	            	mForegroundView.onDestroy();
	            	mForegroundView = null;
	            }
	        }
	    	
	        //Theme View Registration @}
		}
	}
	
	/**
	 * Dismisses the overlay and then its dialog, clearing both so drawOverView can rebuild them.
	 */
	private void removeOverView() {
    	if(mOverView != null){
    		mOverView.dismiss();		
    		mOverView = null;
    	}
    	
        if( mTeemoDialog != null ) {
            mTeemoDialog.dismiss();
            mTeemoDialog = null;
        }
	}
	
	/**
	 * The array is stored before posting so both paths below can read it. Security themes launch
	 * at once; other themes hand over to the overlay, which later calls onUnLock to launch.
	 */
	public void FSComUnLockEvent(final String[] inputStringArray) {
    	mFscommadArray = inputStringArray;
        runOnUiThread( new Runnable() {

            @Override
            public void run() {	
            	
            	if(MxLockManager.isSecurityTheme(CopyOfMxLockScreenLockActivity.this)) {
            		if(mFscommadArray != null){           
            			fsCommandUnLock();
            			mFscommadArray = null;
            		}
                    mSmaxView.StopSmaxViewActivity();            		
                } else {
                    mOverView.FSComUnLockEvent();
                }
            }
        });
	}
	
	private void showToast(String msg) {
	    if(isToast) {
	        if( mOverView != null ) {                
                mOverView.showToast(msg);
            }
	    } else {
            sendMsgMxLockService(MxLockService.ERRORTOAST, msg);
	    }
	}
	
	/**
	 * Launches a target chosen by index 1 of the pending command, so the array needs at least two
	 * entries. A value containing a dot goes to callAppOrMarket, the values 0 to 10 each pick a
	 * fixed kind of app, and any other value launches nothing. A missing handler shows a toast
	 * instead of throwing.
	 */
	private void fsCommandUnLock() {
	            	
		if(mFscommadArray != null){
			
			// Checked before the numeric codes, so any value with a dot, such as a package name,
			// takes this branch.
			if(mFscommadArray[1].contains(".")){
				Utilities.callAppOrMarket(getApplicationContext(), mFscommadArray[1]);
			}else if(mFscommadArray[1].equals("0")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("content://contacts/people"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
				    showToast("Not Found Contacts Application");
				}
			}else if(mFscommadArray[1].equals("1")){
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("message/rfc822");
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
				    showToast("Not Found E-mail Application");
				}
			}else if(mFscommadArray[1].equals("2")){
				Intent cameraapp = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				cameraapp.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
				try{
					startActivity(cameraapp);				
				}catch(ActivityNotFoundException e){
				    showToast("Not Found Camera Application");
				}
			}else if(mFscommadArray[1].equals("3")){
				Uri uri = Uri.parse("http://www.google.com");
				Intent internet = new Intent(Intent.ACTION_VIEW, uri);
				internet.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
	
				try{
					startActivity(internet);
				}catch(ActivityNotFoundException e){
				    showToast("Not Found Internet Application");
				}
			}else if(mFscommadArray[1].equals("4")){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);	
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
				    showToast("Not Found Call Application");
				}
			}else if(mFscommadArray[1].equals("5")){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setType("vnd.android-dir/mms-sms");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);	
	
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
				    showToast("Not Found Message Application");
				}
			}else if(mFscommadArray[1].equals("6")){			
				// Uses the launch intent of the first app that can view images; when there is
				// none, or it has no launch intent, it falls back to viewing the external images
				// collection.
				Intent find = new Intent(Intent.ACTION_VIEW);
				find.setType("image/*");
				
				PackageManager pm = this.getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(find, 0);
				
				Intent intent;
				if(list.size() == 0 || pm.getLaunchIntentForPackage(list.get(0).activityInfo.packageName) == null) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("vnd.android.cursor.dir/image");
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				} else {
					intent = getPackageManager().getLaunchIntentForPackage(list.get(0).activityInfo.packageName);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);	
				
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
				    showToast("Not Found Gallery Application");
				}
			}else if(mFscommadArray[1].equals("7")){
				// The fallbacks run only if creating the music player intent throws: first a
				// selector for the music app category found by reflection, then a chooser over
				// audio content.
				Intent i;
				try {
					i= new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
				} catch (Exception e) {
					try {
						Field field = Intent.class.getDeclaredField("CATEGORY_APP_MUSIC");
						String appMusic = (String)field.get(null);
		
						Method method = Intent.class.getMethod("makeMainSelectorActivity", String.class, String.class);
						i = (Intent)method.invoke(null, Intent.ACTION_MAIN, appMusic);
					} catch (Exception e2) {
						i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse("content://media/external/audio/media/"), "audio/*");
						i = Intent.createChooser(i, "Select Music App");
					}
				}
				i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);	
				
				try{
					startActivity(i);
				}catch(ActivityNotFoundException e){
				    
				    showToast("Not Found Music Application");
				}
			}else if(mFscommadArray[1].equals("8")){
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);	
				
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
				    showToast("Not Found Setting Application");
				}
			}else if(mFscommadArray[1].equals("9")){
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
	
				Uri calendars;
				// Devices at API level ECLAIR_MR1 or lower use the older calendar provider
				// authority.
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
					calendars = Uri.parse("content://calendar/time/");
				} else {
					calendars = Uri.parse("content://com.android.calendar/time/");
				}
	
				intent.setData(calendars);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);	
				
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
				    
				    showToast("Not Found Calender Application");
				}
			}else if(mFscommadArray[1].equals("10")){
				// Create the Intent object
				Intent gmail = new Intent(android.content.Intent.ACTION_SEND);
	
				// Set the MIME type to "text/plain"
				gmail.setType("text/plain");
	
				// Get a list of all Applications that handle the ACTION_SEND Intent
				PackageManager pm = getPackageManager();
				// Every plain-text ACTION_SEND handler is scanned, and the last one passing the
				// package suffix or name test wins. With no match the intent stays implicit and
				// the system picks a handler.
				List<ResolveInfo> matches = pm.queryIntentActivities(gmail, 0);
	
				// Declare a ResolveInfo object
				ResolveInfo best = null;
	
				// Loop through the ACTION_SEND handlers
				for(final ResolveInfo info : matches){
					// Check if we have a match on the package or name
					if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")){
						// Set best to the info
						best = info;
					}
				}
	
				// If best is not null then launch the GMail application
				if (best != null){
					gmail.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				}
					gmail.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);	
					try{
						startActivity(gmail);
					}catch(ActivityNotFoundException e){
	
						showToast("Not Found Gmail Application");
					}
				}
			}
		}

    /**
     * Clears the core view and drops the service reference so the next initialization looks it up
     * again, then removes the overlay and finishes; mHandler calls this for any message.
     */
    public void ExitLock() {
        tLog.e("---------------------");

        if( mTiaCoreView != null) {
            mTiaCoreView.removeAllViews();
            mTiaCoreView = null;
        }
        
        mService = null;
		removeOverView();
		finish();
	}
		
    // Get isCharging or not
    public void registerBattery() {
        // Registers the receiver only when the SmaxView uses battery data and it is not yet
        // active.
        if((mSmaxView.mBattery.isUse())
                && !(mSmaxView.mBattery.isActive())) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
   		 	registerReceiver(mBRBattery, filter);
            mSmaxView.mBattery.setActive(true);
        }
    }
    
    private void unregisterBattery() {
        unregisterReceiver(mBRBattery);
    }
    
    public void onBatteryChanged(Intent intent) {
    	// Updates only when the battery is reported present, or when Build.MODEL equals one fixed
    	// model name regardless of that extra.
    	if (Build.MODEL.equals("Galaxy Nexus") || intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
            //track charging state and charge level
        
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Integer division gives a percentage: level 45 on a scale of 50 gives 90. The scale
            // defaults to 100 when the extra is missing.
            mBatteryLevel = level * 100 / scale;
            // Only the charging status counts; full, discharging and unknown all give 0.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    mCharging = 1;
                    break;
                default:
                    mCharging = 0;
                    break;
            }
    	}
    }

    
    public void sendMissCallMessage() {
        // Sends the three counts in call, SMS, MMS order.
        String[] params = { "MISSCALLMESSAGE",
                String.valueOf(mMissedCall),
                String.valueOf(mMissedSms),
                String.valueOf(mMissedMms)};
        mSmaxView.sendExtendedEventWrapper(params, 4);
    }	
    
    
    public boolean setSensorListener(int type, SensorEventListener sl) {
    	
        // Listeners are registered through the SmaxView's sensor manager, and its result is passed
        // back.
        MxLockSensorManager ssm = mSmaxView.getSmaxSensorManager();
    	return ssm.setListener( type, sl);
    }
    
    public void removeSensorListener(SensorEventListener sl) {
        MxLockSensorManager ssm = mSmaxView.getSmaxSensorManager();
    	ssm.removeListener(sl);
    }
    
    synchronized public void sensorOn( boolean a_bSet ) {    		    	
    	
        // Registering needs the gravity sensor setting on and no earlier registration; removal
        // runs only after a registration, so repeated calls in either direction have no effect.
        if( a_bSet ){
            if( mResisterSensor == false  && MxLockManager.getGravitySensor(getApplicationContext()) ){
                setSensorListener( Sensor.TYPE_ACCELEROMETER, 
                		mAccelerometerListner );
                setSensorListener( Sensor.TYPE_ORIENTATION, 
                		mOrientationListener );
                
                mResisterSensor = true;
            }
            
        }else{
        	if ( mResisterSensor ) {
                removeSensorListener(mAccelerometerListner);
                removeSensorListener(mOrientationListener);
                
                mResisterSensor = false;
            }
        }
    }

    
    /**
     * Sends x and y straight away in a new array, without the threshold or the azimuth of the
     * three-argument version.
     */
    public void move( float mx, float my ){
        String[] params = {
        		"G_SENCER_HANDLER", 
                String.valueOf((int)mx), 
                String.valueOf((int)my)
                };
        mSmaxView.sendExtendedEventWrapper( params,3 );
	}        
   
   
	public void move( float mx, float my, float azimuth ){
        // Sends only when x or y changed by at least 0.5 since the previous event, e.g. 15.2 to
        // 15.8. The previous values are updated on every call, so a drift smaller than 0.5 per
        // event is never sent.
        float disx = premx - mx;
        float disy = premy - my;

        
        if( Math.abs(disx) >= 0.5 
           || Math.abs(disy) >= 0.5 )
        {
        	params[1] = String.valueOf((int)mx);
         	params[2] = String.valueOf((int)my);
         	params[3] = String.valueOf((int)azimuth);
         	mSmaxView.sendExtendedEventWrapper( params,paramNummm );
   
        }
        premx= mx;
        premy= my;

	}        


	/**
	 * Lets other classes ask whether the lock screen is active, as recorded in mStatus.
	 */
	public static boolean GetScreenLockFocus()
	{
		return mStatus;
	}
	
    /**
     * Counts call log entries of the missed type still flagged new, then counts rows of a message
     * provider whose Status column equals a fixed code. The message cursor is null when that
     * provider is absent, which leaves the SMS count at 0.
     */
    private void updateFromProvider() {

        Cursor cursor = getContentResolver().query(Calls.CONTENT_URI, null,
                "type = ? AND new = ?",
                new String[] { Integer.toString(Calls.MISSED_TYPE), "1" },
                "date DESC ");

        mMissedCall = cursor.getCount();
        cursor.close();


        Uri SMSPATH = Uri.parse("content://com.sec.mms.provider/message");
        cursor = getContentResolver().query(SMSPATH, null, null, null, null);
        int nonreadcnt = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("Status")).equals(
                        "1100")) {
                    nonreadcnt++;
                }
            }
            cursor.close();

        }

        mMissedSms = nonreadcnt;

    }
    
    /**
     * Built without a Handler, so onChange runs on the thread that delivers the change, not the UI
     * thread; it waits 5 seconds there and then recounts and sends on the UI thread.
     */
    private class MxLockContentObserver extends ContentObserver {
        public MxLockContentObserver() {
            super(null);
        }
        
        public void onChange(boolean selfChange) {
            try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            runOnUiThread(new Runnable() {
                public void run() {
                    updateFromProvider();
                    // Sends only while a resumed instance is published in m_this.
                    if(m_this != null)
                        m_this.sendMissCallMessage();
                }
            });
        }
    }
    
    /**
     * One observer watches both the call log and the message provider, including their descendant
     * URIs; a single unregister removes both.
     */
    public void registerObserver() {
        // register observer.
        getContentResolver().registerContentObserver(
                Calls.CONTENT_URI, true, mObserver);
        getContentResolver().registerContentObserver(
                Uri.parse("content://com.sec.mms.provider/message"), true, mObserver);

    }

    public void unregisterObserver() {
        // unregister observer.
        getContentResolver().unregisterContentObserver(mObserver);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed on to the reflection binder when one is set; nothing happens
		// otherwise.
		if(SmaxViewReflect.sBinder != null) {
			SmaxViewReflect.sBinder.onActivityResult( requestCode, resultCode, data );
		}
	}
	
	
	//Status Bar Cover.
	private View mStatusCoverView = null;
	/**
	 * When a custom security mode is set, adds a transparent system-level window across the top of
	 * the screen, so touches in that strip reach it instead of the status bar. NOT_TOUCH_MODAL
	 * lets touches outside it pass to the windows below, and NOT_FOCUSABLE leaves key input with
	 * the activity. The null check stops repeated resumes from adding a second cover.
	 */
	private void setStatusBarCover(int statusHeight) {
        if(MxLockManager.getCustomSecurityStatus(getApplicationContext()) != MxLockManager.CUSTOM_SECURITY_NONE) {
        	if (mStatusCoverView == null) {
        		LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		mStatusCoverView = layoutInflater.inflate(R.layout.lockscreen_statusbar_cover, null);
        		WindowManager localWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        		localLayoutParams.gravity = Gravity.TOP;
        		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
    								      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
    					  				  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        		
        		//Status Bar Size
        		localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        		localLayoutParams.height = statusHeight;
        		localLayoutParams.format = PixelFormat.TRANSPARENT;
        		      		        		
        		localWindowManager.addView(mStatusCoverView, localLayoutParams);
        	}
        } 		 
	}
	
	/**
	 * Removes the cover from the same application window manager it was added to, and clears the
	 * reference for the next setStatusBarCover.
	 */
	private void clearStatusBarCover() {
		if (mStatusCoverView != null) {
			WindowManager localWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			localWindowManager.removeView(mStatusCoverView);
			mStatusCoverView = null;
		}
	}
    // StatusBar Cover
    
    // Banner
    private TiaAdBanner mTiaAdBanner = null;
    /**
     * Created on the main thread, so the message sent from the timer thread runs the banner
     * teardown there; any message destroys the banner.
     */
    private Handler mBannerCloseHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            topBannerOnDestroy();
        }
    };
    private ViewGroup mBannerLayout = null;
    
    /**
     * Shows the banner when the metadata asks for one and the layout has a banner container; once
     * it shows, the callback starts the close timer.
     */
    private void topBannerInit() {
        if(Utilities.getMetaDataHasBanner(getApplicationContext())) {
            mBannerLayout = (ViewGroup) findViewById(R.id.banner);
            if(mBannerLayout != null) {
                mTiaAdBanner = new TiaAdBanner(this, mBannerLayout, new TiaAdBanner.CallBack() {                    
                    @Override
                    public void onShow() {
                        setTimerBannerClose();
                    }
                });
                mTiaAdBanner.show();
            }
        }
    }
    
    /**
     * Unless metadata keeps the banner, schedules a single teardown 30000 ms later; the null check
     * allows only one pending timer, and topBannerOnPause cancels it.
     */
    private void setTimerBannerClose() {
        if(!Utilities.getMetaDataKeepBanner(getApplicationContext())) {
            if(mBannerCloseTimer == null) {
                mBannerCloseTimer = new Timer();
                mBannerCloseTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mBannerCloseHandler.sendEmptyMessage(0);
                    }
                }, 30000);            
            }
        }
    }

    private void topBannerOnResume() {
        if(mTiaAdBanner != null) {
            mTiaAdBanner.onResume();
            // A banner still showing after a pause gets a fresh 30-second timer.
            if(mTiaAdBanner.isShowing) {
                setTimerBannerClose();
            }
        }
    }
    
    private void topBannerOnPause() {
        if(mTiaAdBanner != null) {
            mTiaAdBanner.onPause();
        }
        if(mBannerCloseTimer != null) {
            mBannerCloseTimer.cancel();
            mBannerCloseTimer = null;
        }
    }

    private void topBannerOnDestroy() {
        if(mTiaAdBanner != null) {
            mTiaAdBanner.onDestroy();
            mTiaAdBanner = null;
        }        
    }
	// Banner
    
    private View mBaseView;
    /**
     * May be called off the UI thread, so the view changes are posted: the blackscreen placeholder
     * is hidden and the base view shown.
     */
    public void onDrewTiaCore() {
        tLog.e("onDrewTiaCore : <<<<<<<<<<<<<<<<<<<<<<<<<<<");
        if(mBaseView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = findViewById(R.id.blackscreen);
                    if(v != null) {
                        v.setVisibility(View.GONE);
                    }
                    mBaseView.setVisibility(View.VISIBLE);
                }
            });            
        }
    }
    // error log
    @Override
    public void onTrimMemory(int level) {
        tLog.e("-------------------------------- : " + level);
        super.onTrimMemory(level);
    }
    @Override
    public void onLowMemory() {
        tLog.e("--------------------------------");
        super.onLowMemory();
    }
    @Override
    public void onUserInteraction() {
        tLog.e("--------------------------------");
        super.onUserInteraction();
    }    
}
