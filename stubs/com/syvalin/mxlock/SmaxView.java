/*
 * Stand-in for the view of the "Smax" theme-content renderer: a GL player of the theme's lock.smax
 * content (handed over by MxLockService.MakeSmaxContent through the statics mRes and buf) that
 * MxLockScreenLockActivity (or its copy, CopyOfMxLockScreenLockActivity) shows in R.id.tiacore. The content is not played. The view shows a plain
 * surface (a solid colour; none when a theme background view lies behind it) with "Drag to unlock",
 * tells the lock screen once it has drawn (onDrewTiaCore), and takes a drag across a third of its
 * width as the content's unlock command. Events sent to the content are kept in mEvents, not
 * interpreted; "REFLECT" commands go to the theme's reflect plug-in (SmaxViewReflect).
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmaxView extends View {
	public static Resources mRes;
	public static byte[] buf;

	private static final String UNLOCK_TEXT = "Drag to unlock";
	private static final int SURFACE_COLOR = 0xFF1E2A38;
	/**
	 * The unlock command the content gives. Element 1 is neither a package name (no ".") nor one
	 * of the targets "0" to "10", so fsCommandUnLock starts nothing: a plain unlock.
	 */
	private static final String[] UNLOCK_COMMAND = { "UNLOCK", "-1" };

	public GLThread mGLThread;
	/** Device features the content asks for; the stand-in content asks for none. */
	public Feature mMissCallMessage = new Feature(false);
	public Feature mBattery = new Feature(false);
	public Feature mSensor = new Feature(false);

	/** Everything sent to the content, in order: extended events and flash variables. */
	final List<String[]> mEvents = new ArrayList<String[]>();

	private final boolean mHasBackgroundView;
	private final Paint mTextPaint;
	private MxLockSensorManager mSensorManager = null;
	private SmaxViewReflect mReflect = null;
	private boolean mPaused = false;
	private boolean mLocked = false;
	private boolean mDrewPending = false;
	private boolean mTracking = false;
	private float mDownX;
	private float mDownY;

	/** Events the reflect plug-in sends to the content arrive here as what 2 with a String[]. */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2 && msg.obj instanceof String[]) {
				String[] args = (String[]) msg.obj;
				sendExtendedEventWrapper(args, args.length);
			}
		}
	};

	/**
	 * hasBackgroundView: a theme background view shows through, so the surface is left clear.
	 * depth and stencil are the GL surface's buffer sizes; the stand-in has no use for them.
	 */
	public SmaxView(Context context, boolean hasBackgroundView, int depth, int stencil) {
		super(context);
		mHasBackgroundView = hasBackgroundView;
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
		mGLThread = new GLThread();
		mGLThread.start();
	}

	public void onPause() {
		mPaused = true;
	}

	public void onResume() {
		mPaused = false;
		invalidate();
	}

	public void lock() {
		mLocked = true;
	}

	public void unlock() {
		mLocked = false;
	}

	public MxLockSensorManager getSmaxSensorManager() {
		if (mSensorManager == null) {
			mSensorManager = new MxLockSensorManager(getContext());
		}
		return mSensorManager;
	}

	public void sendExtendedEventWrapper(String[] params, int count) {
		mEvents.add(Arrays.copyOf(params, Math.min(count, params.length)));
	}

	public void setFlashVar(String var, String value) {
		mEvents.add(new String[] { "setFlashVar", var, value });
	}

	public void setFlashVarEx(String var, String value, char type) {
		mEvents.add(new String[] { "setFlashVarEx", var, value, String.valueOf(type) });
	}

	/**
	 * "REFLECT" commands go to the theme's reflect plug-in. It is connected on the first one, while
	 * the lock screen is up, because the plug-in is handed the lock screen activity.
	 */
	public void callback_fscommand2(String cmd, int argc, String[] args) {
		if ("REFLECT".equals(cmd)) {
			if (mReflect == null && (MxLockScreenLockActivity.m_this != null || CopyOfMxLockScreenLockActivity.m_this != null)) {
				mReflect = new SmaxViewReflect();
				mReflect.Init(getContext().getPackageManager(), MxLockManager.getSelectPackage(getContext()), mHandler, this);
			}
			if (SmaxViewReflect.sBinder != null) {
				SmaxViewReflect.sBinder.onFSCommand2(this, cmd, (Object[]) args);
			}
		}
	}

	/** Closes the lock screen that is up: any message on its handler runs ExitLock. */
	public void StopSmaxViewActivity() {
		MxLockScreenLockActivity lock = MxLockScreenLockActivity.m_this;
		CopyOfMxLockScreenLockActivity copy = CopyOfMxLockScreenLockActivity.m_this;
		Handler handler = lock != null ? lock.getHandler() : copy != null ? copy.getHandler() : null;
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each lock screen that shows this view keeps a black cover until it hears the first draw.
		mDrewPending = true;
		post(new Runnable() {
			@Override
			public void run() {
				notifyDrew();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mHasBackgroundView) {
			canvas.drawColor(SURFACE_COLOR);
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		canvas.drawText(UNLOCK_TEXT, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2f, mTextPaint);
		notifyDrew();
	}

	private void notifyDrew() {
		MxLockScreenLockActivity lock = MxLockScreenLockActivity.m_this;
		CopyOfMxLockScreenLockActivity copy = CopyOfMxLockScreenLockActivity.m_this;
		if (mDrewPending && (lock != null || copy != null)) {
			mDrewPending = false;
			if (lock != null) {
				lock.onDrewTiaCore();
			} else {
				copy.onDrewTiaCore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLocked || mPaused) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mTracking = true;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
				if (mTracking && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > width / 3f) {
					mTracking = false;
					onUnlockCommand();
				}
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					mTracking = false;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				break;
		}
		return true;
	}

	/**
	 * The content's unlock command goes to the lock screen that is up. A security theme or a custom
	 * PIN or pattern ends the lock there; otherwise nothing else does, so the view closes it.
	 */
	private void onUnlockCommand() {
		MxLockScreenLockActivity lock = MxLockScreenLockActivity.m_this;
		CopyOfMxLockScreenLockActivity copy = CopyOfMxLockScreenLockActivity.m_this;
		if (lock != null) {
			lock.FSComUnLockEvent(UNLOCK_COMMAND.clone());
		} else if (copy != null) {
			copy.FSComUnLockEvent(UNLOCK_COMMAND.clone());
		} else {
			return;
		}
		if (!MxLockManager.getCustomSecurityEnable(getContext()) && !MxLockManager.isSecurityTheme(getContext())) {
			StopSmaxViewActivity();
		}
	}

	/** The render thread: it lives until stopEglDestroy, which also disconnects the reflect plug-in. */
	public class GLThread extends Thread {
		private boolean mDone = false;

		GLThread() {
			super("SmaxGLThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			synchronized (this) {
				while (!mDone) {
					try {
						wait();
					} catch (InterruptedException e) {
						// interrupt() follows stopEglDestroy; the loop checks mDone.
					}
				}
			}
		}

		public void stopEglDestroy() {
			if (mReflect != null) {
				mReflect.mxDisconnect();
				mReflect.Exit();
				mReflect = null;
			}
			synchronized (this) {
				mDone = true;
				notifyAll();
			}
		}
	}

	public static class Feature {
		private final boolean mUse;
		private boolean mActive = false;

		Feature(boolean use) {
			mUse = use;
		}

		public boolean isUse() {
			return mUse;
		}

		public boolean isActive() {
			return mActive;
		}

		public void setActive(boolean active) {
			mActive = active;
		}
	}
}
