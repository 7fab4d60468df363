/*
 * Runs the lock screen as an activity that hosts a SmaxView owned by MxLockService and feeds
 * device events into it as string arrays through sendExtendedEventWrapper. onCreate picks a window
 * theme from app metadata and adds an optional theme background view and a banner. onResume binds
 * the SmaxView through initialization and registers the missed-call, battery and sensor sources;
 * onPause undoes those registrations and locks the view. An over view is built on the first focus
 * change, either in the layout or in a dialog when a background view exists, and reports unlock,
 * theme-change and key events back through mOverViewListener. Lifecycle state reaches the service
 * as handler messages and other code through static fields such as m_this, mStatus and isRunning.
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
import android.provider.CallLog;
import android.provider.MediaStore;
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

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The static fields let other classes read whether the lock screen is up and reach the live
 * instance. onResume sets them, and onStop and onDestroy clear them.
 */
public class MxLockScreenLockActivity extends Activity {
    /**
     * Theme-supplied views. The background view sits under the SmaxView from onCreate, and the
     * foreground view sits inside the over view from drawOverView. Each is null when the metadata
     * doesn't ask for it or its connector yields no view, so every lifecycle call on them is
     * null-guarded.
     */
    private ThemeViewInterface mBackgroundView = null;
    private ThemeViewInterface mForegroundView = null;
    private ViewGroup mTiaCoreView;
    View mWView;
    private TiaLockScreenOverView mOverView;
    private MxLockService mService;
    /**
     * Indexes into SensorEvent.values for the three accelerometer axes.
     */
    private static final int DATA_X = 0;
    private static final int DATA_Y = 1;
    private static final int DATA_Z = 2;
    /**
     * Compared with the scaled speed computed in mAccelerometerListner; the worked numbers are
     * there.
     */
    private static final int SHAKE_THRESHOLD = 700;
    /**
     * Callbacks from the over view. They act on this activity's mSmaxView and on the pending
     * unlock command in mFscommadArray.
     */
    TiaLockScreenOverView.onOverViewListener mOverViewListener = new TiaLockScreenOverView.onOverViewListener() {

        // Closing the panel drops any pending unlock command, so a later unlock can't launch a
        // target picked earlier.
        public void onPanelState(boolean isOpen) {
           if(!isOpen) {
               mFscommadArray = null;
           }
        }
        
        // isThemeChange stays true until the next onResume clears it. The settings tab opens in a
        // new task with the theme-setting action.
        public void onThemeChange() {
            isThemeChange = true;
            System.gc();

            Intent intent = new Intent(MxLockScreenLockActivity.this, MxLockMainTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(MxLockMainTabActivity.ACTION_THEME_SETTING);
            MxLockScreenLockActivity.this.startActivity(intent);
        }

        // The pending command runs before StopSmaxViewActivity, so the chosen target app is
        // started while the lock screen is still alive. Clearing the array afterwards stops it
        // from running twice.
        public void onUnLock() {
            if (mFscommadArray != null) {
                fsCommandUnLock();
                mFscommadArray = null;
            }
            mSmaxView.StopSmaxViewActivity();
        }

        @Override
        public boolean onDispatchKeyEvent(KeyEvent event) {
            // The return value tells the over view whether the key was consumed. A volume key gets
            // true only when hardware unlock is on and it either starts the timer (long-press
            // DOWN) or cancels a waiting timer (UP). A short DOWN, or an UP with no timer waiting,
            // falls through to ret = false. For example, a plain volume tap returns false twice.
            boolean ret = true;
            // Volume keys are consumed only while they drive the hardware-unlock timer
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (MxLockService.gHwUnLock && (event.isLongPress() || event.getAction() == KeyEvent.ACTION_UP)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            MxLockService.setTimer(2000);
                            return ret;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            if(MxLockService.gIsHWKEYTimerWait) {
                                MxLockService.cancelTimer();
                                return ret;
                            }
                        }
                }
                ret = false;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mOverView != null) {
                        mOverView.onBackPressed();
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mSmaxView != null) {
                        String[] params = { "Common", "HARD_KEY", "BACK" };
                        mSmaxView.sendExtendedEventWrapper(params, params.length);
                    }
                }
            } 
            return ret;
        }
        
        // Pauses before locking. resumeSmaxView unlocks before resuming, the same order that
        // onPause and onResume use.
        @Override
        public void stopSmaxView() {
            if (mSmaxView != null) {
                mSmaxView.onPause();
                mSmaxView.lock();
            }
        }
        
        @Override
        public void resumeSmaxView() {
            if (mSmaxView != null) {
                mSmaxView.unlock();
                mSmaxView.onResume();
            }
        }
    };

    /**
     * When true, showToast goes to the over view; otherwise the text goes to the service as an
     * ERRORTOAST message.
     */
    private boolean isToast = true;

    /**
     * Shake-detector state. isSnap marks that the previous sampled reading was already over the
     * threshold, and the last* fields hold that reading for the next difference.
     */
    private boolean isSnap;
    private long lastTime;
    private float speed;
    private float lastX;
    private float lastY;
    private float lastZ;
    private float x, y, z;

    /**
     * Set in onResume and cleared in onStop and onDestroy. The content observer goes through it,
     * so counts are sent only while an instance is live.
     */
    public static MxLockScreenLockActivity m_this = null;

    /**
     * Any message at all makes the activity exit via ExitLock. Other code gets it through
     * getHandler.
     */
    private Handler mHandler;
    /**
     * True from onCreate or initialization until onPause, onStop or onDestroy. Both sensor
     * listeners ignore readings while it is false, and GetScreenLockFocus returns it.
     */
    public static boolean mStatus = false;
    public static boolean isRunning = false;
    private SmaxView mSmaxView;
    /**
     * The pending unlock command. Element 1 selects the target in fsCommandUnLock.
     */
    private String[] mFscommadArray;
    /**
     * mCharging is 1 only while the battery reports charging, and mBatteryLevel is a percentage;
     * both come from onBatteryChanged.
     */
    public int mCharging = 0;
    public int mBatteryLevel = 0;
    /**
     * Static counts sent as strings in the MISSCALLMESSAGE event; updateFromProvider fills the
     * call and SMS counts.
     */
    public static int mMissedCall = 0;
    public static int mMissedSms = 0;
    public static int mMissedMms = 0;
    public static boolean isThemeChange = false;

    /**
     * The same stream is used by setVolumeControlStream and by the one-step volume changes in
     * dispatchKeyEvent.
     */
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;

    long t;
    
    /**
     * Nulling the banner turns the later pause and resume helpers into no-ops.
     */
    private void topBannerOnDestroy() {
        if (mTiaAdBanner != null) {
            mTiaAdBanner.onDestroy();
            mTiaAdBanner = null;
        }
    }
    /**
     * The close timer is cancelled and nulled, so setTimerBannerClose can schedule a fresh
     * 30-second one on resume.
     */
    private void topBannerOnPause() {
        if (mTiaAdBanner != null) {
            mTiaAdBanner.onPause();
        }
        if (mBannerCloseTimer != null) {
            mBannerCloseTimer.cancel();
            mBannerCloseTimer = null;
        }
    }
    /**
     * The close timer restarts only if the banner is showing at the time of the resume.
     */
    private void topBannerOnResume() {
        if (mTiaAdBanner != null) {
            mTiaAdBanner.onResume();
            if(mTiaAdBanner.isShowing) {
                setTimerBannerClose();
            }
        }
    }
    private Timer mBannerCloseTimer;
    /**
     * The null check keeps repeated onShow calls from stacking timers. The task runs on the
     * Timer's own thread, so it only posts to mBannerCloseHandler, which does the work on the
     * thread that built the handler.
     */
    private void setTimerBannerClose() {
        if (mBannerCloseTimer == null) {
            mBannerCloseTimer = new Timer();
            mBannerCloseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mBannerCloseHandler.sendEmptyMessage(0);
                }
            }, 30000);
        }
    }
    
    /**
     * Overrides dispatchMessage, so any message destroys the banner; it fires 30 seconds after the
     * timer was set.
     */
    private Handler mBannerCloseHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            topBannerOnDestroy();
        }
    };
    private View mBaseView;
    /**
     * Label and action for the analytics event sent once from each onCreate.
     */
    private final String EVENT_LABEL = "LOCKSCREEN_ON";
    private final String EVENT_ACTION ="ONCEADAY";
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // setTheme has to run before super.onCreate and setContentView for the theme to apply. The
        // translucent variants are used when the theme supplies a background view, and the
        // fullscreen ones when metadata asks for full screen.
        boolean hasBackground = Utilities.getMetaDataHasBackgroundView(getApplicationContext());
        if(Utilities.getMetaDataIsFullScreen(getApplicationContext())) {
            if (hasBackground) {
                setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            } else {
                setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
        } else {
            if (hasBackground) {
                setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            } else {
                setTheme(android.R.style.Theme_Black_NoTitleBar);
            }
        }
        // Zero resources turn off the enter animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lockscreen);
        mBaseView = findViewById(R.id.base);
        
        // Shows this window over the keyguard and dismisses a non-secure keyguard.
        // onAttachedToWindow adds the same flags again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // finish() only requests the finish, so the rest of onCreate still runs; initialization
        // checks the service again.
        mService = MxLockService.GetService();
        if (mService == null) {
            finish();
        }
        
        mStatus = true;
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ExitLock();
            }
        };
        setVolumeControlStream(mAudioStreamType);
        MxLockManager.setSystemLock(this, true);
        GoogleAnalyticsHelper.sendScreenEvent(this);
        // Binds the SmaxView into the tiacore container before the background view is added to its
        // own container.
        initialization();
        
        // If the connector produces no view it is destroyed and dropped, so the lifecycle calls
        // later on skip it. Without the background flag, any leftover instance is destroyed.
        if(hasBackground) {
            if (mBackgroundView == null) {
                String themePackageName = MxLockManager.getSelectPackage(this);
	            mBackgroundView = new ThemeViewConnector(this, themePackageName, ThemeViewConnector.TYPE_BACKGROUND);
            }
            if (mBackgroundView.getView() != null) {
                ViewGroup v = (ViewGroup)findViewById(R.id.background_view);
                v.addView(mBackgroundView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                mBackgroundView.onDestroy();
                mBackgroundView = null;
            }
        } else {
            if (mBackgroundView != null) {
                mBackgroundView.onDestroy();
                mBackgroundView = null;
            }
        }
        
        topBannerInit();
        GoogleAnalyticsHelper.sendEvent(this, EVENT_ACTION, EVENT_LABEL, true);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.reportActivityStart(this);
    }
    
    /**
     * Tells the service the lock screen ended and clears the static markers read by other code.
     */
    @Override
    protected void onStop() {
        super.onStop();
        m_this = null;
        // SCREENLOCKEND is sent from both onStop and onDestroy.
        sendMsgMxLockService(MxLockService.SCREENLOCKEND);
        mStatus = false;
        isRunning = false;
        GoogleAnalyticsHelper.reportActivityStop(this);
    }

    /**
     * initialization must run first so that mSmaxView is bound before unlock and onResume are
     * called on it. Then the RESET event and the Launcher onResume REFLECT command reach the
     * content, and registerAll starts the sources it uses.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        m_this = this;
        isThemeChange = false;
        initialization();
        mSmaxView.unlock();
        mSmaxView.onResume();
        
        String[] params = { "RESET", "0" };
        mSmaxView.sendExtendedEventWrapper(params, 2);
        
        registerAll(true);
        
        String cmd = "REFLECT";
        String[] arg = new String[] { "Launcher", "onResume" };
        mSmaxView.callback_fscommand2(cmd, arg.length, arg);

        if(mBackgroundView != null) {
            mBackgroundView.onResume();
        }
        
        if(mForegroundView != null) {
            mForegroundView.onResume();
        }
        // A status-bar cover 30 dp tall, converted to pixels by DisplayHelper, is added only for
        // custom security modes.
        setStatusBarCover((int)DisplayHelper.convertToPxFromDp(this, 30));
        topBannerOnResume();
        SupportServiceHelper.StartService(this);
    }

    /**
     * Undoes onResume in roughly reverse order. registerAll(false) relies on the SmaxView's active
     * flags to know which sources to unregister, and the fade-out resource replaces the default
     * exit animation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        topBannerOnPause();
        clearStatusBarCover();
        if(mBackgroundView != null) {
            mBackgroundView.onPause();
        }
        
        if(mForegroundView != null) {
            mForegroundView.onPause();
        }
        
        String cmd = "REFLECT";
        String[] arg = new String[] { "Launcher", "onPause" };
        mSmaxView.callback_fscommand2(cmd, arg.length, arg);
        
        mSmaxView.onPause();
        mSmaxView.lock();
        sendMsgMxLockService(MxLockService.SCREENLOCKPAUSE);

        registerAll(false);
        mStatus = false;
        overridePendingTransition(0, R.anim.lockscreen_fadeout);
    }

    /**
     * SCREENLOCKEND goes out before LOCKSCREENDESTROYEND. The service-owned SmaxView is removed
     * from tiacore so it isn't left attached to this dying window, and the decor view tree is then
     * passed to RecycleUtils.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearStatusBarCover();
        m_this = null;
        sendMsgMxLockService(MxLockService.SCREENLOCKEND);
        sendMsgMxLockService(MxLockService.LOCKSCREENDESTROYEND);
        topBannerOnDestroy();

        if (mTiaCoreView != null)
        {
            mTiaCoreView.removeAllViews();
            mTiaCoreView = null;
        }
        if (mBackgroundView != null) {
            mBackgroundView.onDestroy();
        }
        
        if (mForegroundView != null) {
            mForegroundView.onDestroy();
        }        
        mStatus = false;
        removeOverView();
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
    }

    /**
     * Adds the keyguard flags again once the window exists, then calls
     * MxLockManager.getSystemLock.
     */
    @Override
    public void onAttachedToWindow()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        MxLockManager.getSystemLock(getApplicationContext());
        super.onAttachedToWindow();
    }

    /**
     * Runs on every focus change, but the over view is built only while mOverView is null.
     * removeOverView resets it in onDestroy and ExitLock.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mOverView == null)
        {
            drawOverView();
        }
    }

    /**
     * Posts a lifecycle event to the service. If the service handler is null, the event is
     * silently dropped.
     */
    private void sendMsgMxLockService(int evt)
    {
        Handler handler = MxLockService.gethandler();
        if (handler != null)
        {
            handler.sendMessage(Message.obtain(handler, evt));
        }
    }

    /**
     * Same as above, with a string carried in Message.obj.
     */
    private void sendMsgMxLockService(int evt, String msg)
    {
        Handler handler = MxLockService.gethandler();
        if (handler != null)
        {
            handler.sendMessage(Message.obtain(handler, evt, msg));
        }
    }

    /**
     * Can be called more than once: from onCreate and from every onResume. The SmaxView is rebound
     * only when none is bound or the service now holds a different one; for example, a second
     * onResume with the same view skips straight to the over-view reset. If the service has no
     * view yet, MakeSmaxContent is asked to build one, and a still-null result finishes the
     * activity.
     */
    private void initialization()
    {
        if (mService == null)
        {
            mService = MxLockService.GetService();
            if (mService == null)
            {
                finish();
                return;
            }
        }

        if(mTiaCoreView == null) {
            mTiaCoreView = (ViewGroup)findViewById(R.id.tiacore);
        }

        if (mSmaxView == null || mSmaxView != mService.GetSmaxView())
        {
            // Clears the container before adding the current view, so the old view is detached and
            // the container holds one child.
            mTiaCoreView.removeAllViews();

            mSmaxView = mService.GetSmaxView();
            if (mSmaxView == null)
            {
                mService.MakeSmaxContent(getApplicationContext());
                mSmaxView = mService.GetSmaxView();
            }
            if (mSmaxView == null) {
                finish();
                return;
            }
            mTiaCoreView.addView(mSmaxView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        if (mOverView != null)
        {
            mOverView.reset();
        }
        mStatus = true;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * synchronized so registering and unregistering don't interleave. On false, each source is
     * undone only if it is marked active, and the flag is then cleared so the next resume
     * registers it again.
     */
    private synchronized void registerAll(boolean flag) {
        if (flag) {
            registerMissCallMessage();
            registerBattery();
            registerSensor();
        } else {
            if (mSmaxView.mMissCallMessage.isActive()) {
                unregisterObserver();
                mSmaxView.mMissCallMessage.setActive(false);
            }

            if (mSmaxView.mBattery.isActive()) {
                unregisterBattery();
                mSmaxView.mBattery.setActive(false);
            }

            if (mSmaxView.mSensor.isActive()) {
                sensorOn(false);
                mSmaxView.mSensor.setActive(false);
            }
        }
    }

    /**
     * Runs only for a view that uses missed-call data. The counts are read right after the
     * observer is registered, so the content gets current values without waiting for a change.
     */
    public void registerMissCallMessage() {
        if (mSmaxView.mMissCallMessage.isUse()) {
            if (mSmaxView.mMissCallMessage.isActive() == false) {
                registerObserver();
                updateFromProvider();
                mSmaxView.mMissCallMessage.setActive(true);
            }
        }
    }

    /**
     * Marked active even when sensorOn registers nothing because the gravity-sensor setting is
     * off.
     */
    public void registerSensor() {
        if (mSmaxView.mSensor.isUse()) {
            if (mSmaxView.mSensor.isActive() == false) {
                sensorOn(true);
                mSmaxView.mSensor.setActive(true);
            }
        }
    }

    /**
     * Activity-level key handling, which always returns true, so every key is consumed. With
     * hardware unlock on, a long-pressed volume key starts the 2-second timer, and releasing a
     * volume key while the timer waits cancels it. Otherwise volume keys step mAudioStreamType by
     * one within 0 to max; for example, at 15 of 15, UP changes nothing. Back is split between
     * DOWN and UP, the same way the over-view listener does it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (MxLockService.gHwUnLock && event.isLongPress()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
               && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
                   event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                MxLockService.setTimer(2000);
            } 
        }else if (MxLockService.gHwUnLock && MxLockService.gIsHWKEYTimerWait && event.getAction() == KeyEvent.ACTION_UP
                  && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
                      event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            MxLockService.cancelTimer();
        }else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int curVol = am.getStreamVolume(mAudioStreamType);
                int maxVol = am.getStreamMaxVolume(mAudioStreamType);
                if(curVol < maxVol)
                    am.setStreamVolume(mAudioStreamType, curVol + 1, AudioManager.FLAG_PLAY_SOUND);
            }else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int curVol = am.getStreamVolume(mAudioStreamType);
                if(curVol > 0)
                    am.setStreamVolume(mAudioStreamType, curVol - 1, AudioManager.FLAG_PLAY_SOUND);
            }else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mOverView != null) {
                    mOverView.onBackPressed();
                }
            }
        }else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                String[] params = { "Common", "HARD_KEY", "BACK" };
                mSmaxView.sendExtendedEventWrapper(params, params.length);
            }
        }

        return true;
   }
    
    /**
     * Extra window over the status bar, present only between setStatusBarCover and
     * clearStatusBarCover.
     */
    private View mStatusCoverView = null;
    
    /**
     * With a background view, the over view lives in a TeemoDialog, and touches on the dialog go
     * to mSmaxView so the content underneath still gets gestures. Without one, it is added
     * straight into the overView container. The dialog window gets the keyguard flags as well, so
     * it shows over the lock screen too.
     */
    public void drawOverView() {
        if ((mOverView == null)) {
            mOverView = new TiaLockScreenOverView(this);
            mOverView.setOnOverViewListener(mOverViewListener); 
            
            if(Utilities.getMetaDataHasBackgroundView(getApplicationContext())) {
                if(Utilities.getMetaDataIsFullScreen(getApplicationContext())) {
                    mTeemoDialog = new TeemoDialog(this, R.layout.lockscreen_overview, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                } else {
                    mTeemoDialog = new TeemoDialog(this, R.layout.lockscreen_overview);
                }
                mTeemoDialog.addContentView(mOverView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                TeemoDialog.OnTouchEventListener touch = new TeemoDialog.OnTouchEventListener() {
                    public boolean onTouchEvent(MotionEvent ev) {
                        boolean result = false;
                        if (mSmaxView != null) {
                             result = mSmaxView.onTouchEvent(ev);
                        }
                        return result;
                    }
                };
                mTeemoDialog.setOnTouchEventListener(touch);
                mOverView.show();
                mTeemoDialog.show();
                mTeemoDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            } else {
                ViewGroup parentView = (ViewGroup)findViewById(R.id.overView);
                parentView.addView(mOverView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mOverView.show();
            }

            // 오버랩 테마
            if(Utilities.getMetaDataHasForegroundView(getApplicationContext())) {
                String themePackageName = MxLockManager.getSelectPackage(this);
                mForegroundView = new ThemeViewConnector(this, themePackageName, ThemeViewConnector.TYPE_FOREGROUND);
                if (mForegroundView.getView() != null) {
                    mForegroundView.onResume();
                    ViewGroup v = (ViewGroup)mOverView.getView().findViewById(R.id.foreground_view);
                    if (v != null) {
                        v.addView(mForegroundView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    mForegroundView = null;
                }
            } else {
                if (mForegroundView != null) {
                    mForegroundView.onDestroy();
                    mForegroundView = null;
                }
            }
        }
    }
    
    /**
     * Safe to call twice, since each part is null-checked and then nulled.
     */
    private void removeOverView() {
        if (mOverView != null)
        {
            mOverView.dismiss();
            mOverView = null;
        }
        if(mTeemoDialog != null) {
            mTeemoDialog.dismiss();
            mTeemoDialog = null;
        }
    }

    /**
     * The command is stored at once, and the choice is made on the UI thread. With a security
     * theme it runs immediately and the SmaxView activity stops. Otherwise the over view handles
     * it, and the command stays pending until onUnLock runs it or onPanelState(false) drops it.
     */
    public void FSComUnLockEvent(String[] inputStringArray) {
        mFscommadArray = inputStringArray;
        runOnUiThread(new Runnable() {
            public void run() {
                if (MxLockManager.isSecurityTheme(MxLockScreenLockActivity.this)) {
                    if (mFscommadArray != null) {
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
        if (isToast) {
            if (mOverView != null) mOverView.showToast(msg);
        } else {
            sendMsgMxLockService(MxLockService.ERRORTOAST, msg);
        }
    }

    /**
     * Results are passed only to SmaxViewReflect.sBinder, and only when it is set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(SmaxViewReflect.sBinder != null)
        {
            SmaxViewReflect.sBinder.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Element 1 selects the target. A value containing a dot is handed to
     * Utilities.callAppOrMarket as a package name. The values "0" through "10" start fixed system
     * intents; for example, {x, "2"} opens the still-image camera. Any other value does nothing.
     * Every intent is started with NEW_TASK and NO_USER_ACTION, and an ActivityNotFoundException
     * becomes a toast instead of a crash.
     */
    private void fsCommandUnLock() {
        if (mFscommadArray != null) {
            if (mFscommadArray[1].contains(".")) {
                Utilities.callAppOrMarket(getApplicationContext(), mFscommadArray[1]);
            } else if (mFscommadArray[1].equals("0")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("content://contacts/people"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Contacts Application");
                }
            } else if (mFscommadArray[1].equals("1")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("message/rfc822");
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found E-mail Application");
                }
            } else if (mFscommadArray[1].equals("2")) {
                Intent cameraapp = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                cameraapp.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(cameraapp);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Camera Application");
                }
            } else if (mFscommadArray[1].equals("3")) {
                Uri uri = Uri.parse("http://www.google.com");
                Intent internet = new Intent(Intent.ACTION_VIEW, uri);
                internet.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(internet);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Internet Application");
                }
            } else if (mFscommadArray[1].equals("4")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Call Application");
                }
            } else if (mFscommadArray[1].equals("5")) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("vnd.android-dir/mms-sms");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Message Application");
                }
            } else if (mFscommadArray[1].equals("6")) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
                i.setType("image/*");
            	PackageManager pm = getPackageManager();
            	List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
                // If no activity handles a plain image view, or the first one's package has no
                // launcher, this falls back to the media-store image list. Otherwise it launches
                // the first matching package's launcher intent.
                if (list.size() == 0 || pm.getLaunchIntentForPackage(list.get(0).activityInfo.packageName) == null){
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setType("vnd.android.cursor.dir/image");
		            i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }else{
                    ResolveInfo res = list.get(0);
                    i =getPackageManager().getLaunchIntentForPackage(res.activityInfo.packageName);
                }
		        // The flags go on whichever intent was chosen above, whether a launcher intent or
		        // the media-store list.
		        i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
	                startActivity(i);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Gallery Application");
                }
            } else if (mFscommadArray[1].equals("7")) {
            	// Tries a chain of intents: first the music-player action. If building that
            	// throws, it looks up the app-music category and the main-selector factory by
            	// reflection. If that fails too, it uses a chooser over the external audio content
            	// URI.
            	Intent musicIntent = null;
                try
                {
                	musicIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                }catch (Exception e) {
                	try {
	                	String CATEGORY_APP_MUSIC = (String) android.content.Intent.class.getDeclaredField("CATEGORY_APP_MUSIC").get(null);
	                	Method method = Intent.class.getMethod("makeMainSelectorActivity", String.class, String.class);
	                	musicIntent = (Intent)method.invoke(null, Intent.ACTION_MAIN , CATEGORY_APP_MUSIC);
					} catch (Exception e1) {
						musicIntent = new Intent(Intent.ACTION_VIEW);
                      	musicIntent.setDataAndType(Uri.parse("content://media/external/audio/media/"), "audio/*");
                      	musicIntent = Intent.createChooser(musicIntent, "Select Music App");
					}
                }
                musicIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(musicIntent);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Music Application");
                }
            } else if (mFscommadArray[1].equals("8")) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Setting Application");
                }
            } else if (mFscommadArray[1].equals("9")) {

                // The calendar content authority depends on the SDK level: levels up to ECLAIR_MR1
                // use the older one.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
                {
                    uri = Uri.parse("content://calendar/time/");
                } else
                {
                    uri = Uri.parse("content://com.android.calendar/time/");
                }
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);

                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException e)
                {
                    showToast("Not Found Calender Application");
                }
            } else if (mFscommadArray[1].equals("10")) {
            	
            	 // Goes through the text/plain send targets and keeps the last one whose package
            	 // ends in ".gm" or whose activity name contains "gmail" in any case. A match
            	 // makes the intent explicit; with no match the implicit intent is started as is.
            	 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		       	 intent.setType("text/plain");
		       	 
		       	 PackageManager pm = getPackageManager();
                 List<ResolveInfo > matches =
                         pm.queryIntentActivities(intent, 0);

                 ResolveInfo best = null;
                 for( final ResolveInfo info : matches )
                 {
                     if (info.activityInfo.packageName.endsWith(".gm") 
                         || info.activityInfo.name.toLowerCase().contains("gmail"))
                     {
                         best = info;
                     }
                 }

                 if (best != null)
                 {
                     intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                 }
                 intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                 try
                 {
                     startActivity(intent);
                 } catch (ActivityNotFoundException e)
                 {
                     showToast("Not Found Gmail Application");
                 }
	
            } 
        }
    }

    /**
     * Detaches the SmaxView and drops the service reference before finishing, so a later
     * initialization would fetch the service again.
     */
    public void ExitLock(){
        if (mTiaCoreView != null)
        {
            mTiaCoreView.removeAllViews();
            mTiaCoreView = null;
        }
        mService = null;
        removeOverView();
        finish();
    };
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as soon
     * as it is registered.
     */
    public void registerBattery()
    {
        if (mSmaxView.mBattery.isUse())
        {
            if (mSmaxView.mBattery.isActive() == false)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(mBRBattery, filter);
                mSmaxView.mBattery.setActive(true);
            }
        }
    }

    private void unregisterBattery()
    {
        unregisterReceiver(mBRBattery);
    }

    /**
     * Reads the data when the battery-present extra is true, or for one device model whatever that
     * extra says. The level is scaled with integer division; for example, level 45 and scale 200
     * give 45 * 100 / 200 = 22. Only STATUS_CHARGING sets mCharging to 1, and full or unknown
     * gives 0.
     */
    public void onBatteryChanged(Intent intent)
    {
        if (android.os.Build.MODEL.equals("Galaxy Nexus") || intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false))
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            mBatteryLevel = level * 100 / scale;

            switch (status)
            {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                mCharging = 1;
                break;
            default:
                mCharging = 0;
                break;
            }
        }
    }

    /**
     * Sends BATTERYCHANGED with the charging flag and the percentage right after onBatteryChanged
     * has updated them.
     */
    private BroadcastReceiver mBRBattery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                onBatteryChanged(intent);
                String[] params = new String[3];
                params[0] = "BATTERYCHANGED";
                params[1] = String.valueOf(mCharging);
                params[2] = String.valueOf(mBatteryLevel);
                mSmaxView.sendExtendedEventWrapper(params, 3);
            }
        }
    };


    /**
     * The order of the counts matches what the MISSCALLMESSAGE event carries: calls, SMS, MMS.
     */
    public void sendMissCallMessage() {
        String[] params = new String[4];
        params[0] = "MISSCALLMESSAGE";
        params[1] = String.valueOf(mMissedCall);
        params[2] = String.valueOf(mMissedSms);
        params[3] = String.valueOf(mMissedMms);

        mSmaxView.sendExtendedEventWrapper(params, 4);
    }
    
    /**
     * Keeps sensorOn from registering or removing the listeners twice.
     */
    private Boolean mResisterSensor = false;
    SensorEventListener mAccelerometerListner  = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

        // Readings are sampled at most once every 100 ms. The speed is the change in x+y+z divided
        // by the elapsed milliseconds, times 10000. For example, a sum rising by 8 over 101 ms
        // gives about 792, which is over 700. A rise of 2.2 over 200 ms gives 110, which is not.
        if (mStatus) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long currentTime = System.currentTimeMillis();
                long gabOfTime = (currentTime - lastTime);
                if (gabOfTime > 100) {
                    lastTime = currentTime;

                    x = event.values[DATA_X];
                    y = event.values[DATA_Y];
                    z = event.values[DATA_Z];

                    speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime * 10000;

                    // A shake is reported only on the second fast reading in a row
                    if (speed > SHAKE_THRESHOLD) {
                        if (isSnap) {
                            String[] params = new String[2];
                            params[0] = "SHAKE_HANDLER";
                            params[1] = Float.toString(speed);

                            mSmaxView.sendExtendedEventWrapper(params, 2);
                            isSnap = false;
                        } else {
                            isSnap = true;
                        }
                    } else {
                        isSnap = false;
                    }
                    // The previous values are stored only for sampled readings, so each difference
                    // spans the whole interval since the last sample.
                    lastX = event.values[DATA_X];
                    lastY = event.values[DATA_Y];
                    lastZ = event.values[DATA_Z];
                }
            }
        }
        }
    };
    /**
     * For orientation events, values 0, 1 and 2 are azimuth, pitch and roll. Half the roll is sent
     * as x, the pitch as y, and the azimuth as the third value, all while the lock screen has
     * focus.
     */
    private SensorEventListener mOrientationListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mStatus) {
            move(event.values[2] / 2, event.values[1], event.values[0]);
            }
        }
    };

    /**
     * Goes through the sensor manager held by the SmaxView, so mSmaxView must be bound first.
     */
    public boolean setSensorListener(int type, SensorEventListener sl) {
        MxLockSensorManager ssm = mSmaxView.getSmaxSensorManager();
        return ssm.setListener(type, sl);
    }

    public void removeSensorListener(SensorEventListener sl) {
        MxLockSensorManager ssm = mSmaxView.getSmaxSensorManager();
        ssm.removeListener(sl);
    }
    
    /**
     * Registers only when MxLockManager.getGravitySensor is true. Otherwise mResisterSensor stays
     * false and a later off call does nothing.
     */
    public synchronized void sensorOn(boolean flag) {
        if (flag) {
            if (!mResisterSensor) {
                if (MxLockManager.getGravitySensor(getApplicationContext())) {
                    setSensorListener(Sensor.TYPE_ACCELEROMETER, mAccelerometerListner);
                    setSensorListener(Sensor.TYPE_ORIENTATION, mOrientationListener);
                    mResisterSensor = true;
                }
            }
        } else {
            if (mResisterSensor) {
                removeSensorListener(mAccelerometerListner);
                removeSensorListener(mOrientationListener);
                mResisterSensor = false;
            }
        }
    }

    /**
     * The previous tilt reading, used by the three-argument move to skip small changes.
     */
    public float premx = 0;
    public float premy = 0;

    /**
     * Sends a three-element tilt event, truncating the floats to ints.
     */
    public void move(float mx, float my) {
        String[] params = new String[3];
        params[0] = "G_SENCER_HANDLER";
        params[1] = String.valueOf((int)mx);
        params[2] = String.valueOf((int)my);

        mSmaxView.sendExtendedEventWrapper(params, 3);
    }

    /**
     * A shared four-slot array for the three-argument move. The instance initializer fixes slot 0,
     * and each send overwrites slots 1 to 3.
     */
    final int paramNummm = 4;
    String[] params = new String[paramNummm];
    {
        params[0] = "G_SENCER_HANDLER";
        params[1] = "                ";
        params[2] = "                ";
        params[3] = "                ";
    };
    /**
     * Sends only when x or y moved at least 0.5 since the previous reading, yet the previous
     * values are updated every time. For example, premx 3.2 and mx 3.6 give disx -0.4, so nothing
     * is sent (if y is also steady) and premx becomes 3.6. Values are truncated, so 3.6 goes out
     * as "3".
     */
    public void move(float mx, float my, float azimuth) {

        float disx = premx - mx;
        float disy = premy - my;
        if (Math.abs(disx) >= 0.5 || Math.abs(disy) >= 0.5) {
            params[1] = String.valueOf((int)mx);
            params[2] = String.valueOf((int)my);
            params[3] = String.valueOf((int)azimuth);

            mSmaxView.sendExtendedEventWrapper(params, 4);
        }
        premx = mx;
        premy = my;
    }
    
    public static boolean GetScreenLockFocus() {
        return mStatus;
    }
    
    /**
     * The second query reads a message provider and counts rows whose Status column is "1100" as
     * unread SMS. When that query returns null, the SMS count is 0.
     */
    private void updateFromProvider()
    {
        // Counts call-log rows of the missed type that are flagged new, newest first. The count becomes
        // the missed-call number.
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "type = ? AND new = ?", new String[]{Integer.toString(CallLog.Calls.MISSED_TYPE), "1"}, "date DESC ");
        mMissedCall = cursor.getCount();
        cursor.close();
        int nonreadcnt = 0;
        Uri SMSPATH = Uri.parse("content://com.sec.mms.provider/message");
        cursor = getContentResolver().query(SMSPATH, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if( cursor.getString(cursor.getColumnIndex("Status")).equals("1100"))
                    nonreadcnt++;
            }
            cursor.close();
        }
        mMissedSms = nonreadcnt;
    }
    
    /**
     * One observer watches both URIs with descendants, so a single unregister call removes both.
     */
    public void registerObserver()
    {
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mObserver);
        getContentResolver().registerContentObserver(Uri.parse("content://com.sec.mms.provider/message"), true, mObserver);
    }
    public void unregisterObserver()
    {
        getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Built with a null handler, so onChange runs on the thread that delivers the notification.
     * The 5-second sleep happens there and not on the UI thread. The reread and the send are then
     * posted to the UI thread.
     */
    private class MxLockContentObserver extends ContentObserver {
        public MxLockContentObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            try
            {
                Thread.sleep(5000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // The counts and the content view are then updated on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    updateFromProvider();
                    if (m_this != null)
                    {
                        m_this.sendMissCallMessage();
                    }
                }
            });
        }
    }
    MxLockContentObserver mObserver = new MxLockContentObserver();
    
    /**
     * Hides the black placeholder and shows the base view. It is posted to the UI thread, so it
     * can be called from another thread.
     */
    public void onDrewTiaCore()
    {
    	tLog.e("onDrewTiaCore : <<<<<<<<<<<<<<<<<<<<<<<<<<<");
        if (mBaseView != null)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    findViewById(R.id.blackscreen).setVisibility(View.GONE);
                    mBaseView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    /**
     * Added only when a custom security mode is set, and only once while mStatusCoverView exists.
     * The window sits at the top at full width with the given height. Being not focusable and not
     * touch-modal, it takes only touches inside its own area.
     */
    private void setStatusBarCover(int statusHeight) {
        if(MxLockManager.getCustomSecurityStatus(getApplicationContext()) != MxLockManager.CUSTOM_SECURITY_NONE) {
            if(mStatusCoverView == null) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mStatusCoverView = mInflater.inflate(R.layout.lockscreen_statusbar_cover, null);
                WindowManager manager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
                WindowManager.LayoutParams localLayoutParams =  new WindowManager.LayoutParams();
                localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                localLayoutParams.gravity = Gravity.TOP;
                localLayoutParams.flags =
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                localLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
                localLayoutParams.height = statusHeight;
                localLayoutParams.format = PixelFormat.TRANSPARENT;
                manager.addView(mStatusCoverView , localLayoutParams);
            }
        }
    }
    
    /**
     * Called from both onPause and onDestroy; the null check makes the second call a no-op.
     */
    private void clearStatusBarCover() {
        if (mStatusCoverView != null) {
            WindowManager manager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
            manager.removeView(mStatusCoverView);
            mStatusCoverView = null;
        }
    }
    
    /**
     * Exists only when the over view was placed in a dialog, which happens when the theme has a
     * background view.
     */
    private TeemoDialog mTeemoDialog = null;
    
    private TiaAdBanner mTiaAdBanner = null;
    /**
     * Builds the banner only when metadata asks for one and the layout has a banner container. Its
     * onShow callback starts the 30-second close timer.
     */
    private void topBannerInit() {
        if (Utilities.getMetaDataHasBanner(getApplicationContext())) {
            mBannerLayout = (ViewGroup)findViewById(R.id.banner);
            if (mBannerLayout != null) {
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

    private ViewGroup mBannerLayout = null;
    
}
