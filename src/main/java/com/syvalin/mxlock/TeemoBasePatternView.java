/*
 * Draws a 3x3 dot grid and lets the user trace a pattern across it, reporting the visited dots as
 * a digit string. Layout waits for the first positive measurement: onMeasure calls init once,
 * which places the nine dots in a centred square and scales the dot bitmaps. Touch events feed
 * mTouchPoint into contactTouchPoint, which appends newly hit dots to mPatternDataList; on
 * release, patternActiveClearForResult sends the result to the listener. The owner then calls
 * resultMatchingSuccess or resultMatchingFail, and a failure turns the trace red and clears it
 * after a delay.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TeemoBasePatternView extends BaseSecurityView {

	private Context mContext;
	private Handler mHandler;
	private Runnable mResetRunnable;

	private boolean isTouchEnable = true;
	private boolean isInit = false;
	private boolean isPatternActive = false;
	private boolean isMatchingSuccess = true;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mWOffset = 0;
	private int mHOffset = 0;
	private int mPatternSize = 0;
	/**
	 * Dot size in dp; init multiplies it by the display density, so init must run only once.
	 */
	private int mPatternImageSize = 63;
	private int mContactOffset = 0;
	private int mTryColor = 0xFFFF9900;
	private int mRetryColor = 0xB2FF0000;

	private int mBackgroundColor = 0;
	private int mLineColor = mTryColor;

	private Bitmap mDefaultPattern;
	private Bitmap mErrorPattern;
	private Paint mPLinePaint;

	private onSecurityListener mResultListener;
	private ArrayList<Pattern> mPatternList;
	private ArrayList<Pattern> mPatternDataList;
	private Point mTouchPoint;

	/**
	 * True while mResetRunnable is posted, so cancelClearHandler removes it only when it is
	 * pending.
	 */
	private Boolean isRunHander = false;

	/**
	 * Restarts the 2000 ms countdown after which viewDrawClear wipes the trace; a fresh
	 * ACTION_DOWN cancels it.
	 */
	private void setClearHandler() {
		cancelClearHandler();
		isRunHander = true;
		mHandler.postDelayed(mResetRunnable, 2000);
	}

	private void cancelClearHandler() {
		if (isRunHander) {
			isRunHander = false;
			mHandler.removeCallbacks(mResetRunnable);
		}
	}

	/**
	 * One grid dot: an id from 0 to 8 in row order, its pixel centre, and isCon, which is set once
	 * the dot is part of the current trace so it is not added twice.
	 */
	class Pattern {
		int id;
		Point point;
		boolean isCon = false;

		Pattern(int id, int x, int y) {
			this.id = id;
			this.point = new Point(x, y);
			this.isCon = false;
		}
	}

	public TeemoBasePatternView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View childView = inflater.inflate(R.layout.teemo_lockscreen_security_pattern, null);
		addView(childView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		mHandler = new Handler();
		// Runs on the thread that built the view, since the Handler is created here.
		mResetRunnable = new Runnable() {
			public void run() {
				viewDrawClear();
			}
		} ;
	}

	private void init() {
		isInit = true;
		isTouchEnable = true;

		DisplayMetrics metrics = new DisplayMetrics();
		Display mDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mDisplay.getMetrics(metrics);

		mPatternImageSize *= metrics.density;
		mPLinePaint = new Paint();
		mPLinePaint.setColor(mLineColor);
		mPLinePaint.setStrokeWidth(10 * metrics.density);
		mPLinePaint.setStyle(Paint.Style.FILL);
		mPLinePaint.setAntiAlias(true);
		mPLinePaint.setStrokeCap(Paint.Cap.ROUND);

		mTouchPoint = new Point();
		mPatternList = new ArrayList<Pattern>();
		mPatternDataList = new ArrayList<Pattern>();

		// Example: a 900x1200 px view gives a 900 px square, offsets 0 and 150, and 300 px cells,
		// so dot 4 (the centre) sits at (450, 600).
		int patternSize = Math.min(mWidth, mHeight);
		mWOffset = (mWidth - patternSize) / 2;
		mHOffset = (mHeight - patternSize) / 2;
		mPatternSize = patternSize / 3;
		// The hit area is a square reaching half the bitmap size each way from a dot centre; at
		// density 2.0 the 126 px bitmap gives 63 px.
		mContactOffset = mPatternImageSize / 2;

		for (int i=0; i<9; i++) {
			int x = mWOffset + mPatternSize *(i%3) + mPatternSize / 2;
			int y = mHOffset + mPatternSize *(i/3) + mPatternSize / 2;
			mPatternList.add(new Pattern(i, x, y));
		}

		Resources res = getResources();
		BitmapDrawable bd = (BitmapDrawable) res.getDrawable(R.drawable.tialock_lockscreen_pattern_round);
		mDefaultPattern = Bitmap.createScaledBitmap(bd.getBitmap(), mPatternImageSize, mPatternImageSize, true);

		bd = (BitmapDrawable) res.getDrawable(R.drawable.tia_pattern_error);
		mErrorPattern = Bitmap.createScaledBitmap(bd.getBitmap(), mPatternImageSize, mPatternImageSize, true);

		// A ViewGroup skips onDraw by default; this turns drawing on.
		setWillNotDraw(false);
		invalidate();
	}
//------- Override method start -------//
	@Override
	public void setTouchEnable(boolean isEnable) {
		isTouchEnable = isEnable;
	}

	@Override
	public void setOnSecurityListener(onSecurityListener listener) {
		this.mResultListener = listener;
	}

	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	@Override
	public void resultMatchingSuccess() {
		mLineColor = mTryColor;
		invalidate();
	}

	@Override
	public void resultMatchingFail() {
		mLineColor = mRetryColor;
		invalidate();
		setClearHandler();
	}

	@Override
	public void viewDrawClear() {
		// The list is null before init, so a clear requested before the first measurement only
		// invalidates.
		if (mPatternList != null) {
			for (int i=0; i<mPatternList.size(); i++) {
				mPatternList.get(i).isCon = false;
			}
			mPatternDataList.clear();
		}
		invalidate();
	}

	@Override
	public void clear() {
		// Requires init to have run, since the bitmaps are created there; nothing may draw after
		// this call.
		mDefaultPattern.recycle();
		mErrorPattern.recycle();
	}

//------- Override method end -------//
	private int checkPatternContact(Point p) {
		// Returns the first dot whose hit square contains p, or -1 when the point lies between
		// dots.
		for (int i=0; i<9; i++) {
			Pattern pattern = mPatternList.get(i);
			int contactX = Math.abs(pattern.point.x - p.x);
			int contactY = Math.abs(pattern.point.y - p.y);

			if (contactX < mContactOffset && contactY < mContactOffset) {
				return i;
			}
		}
		return -1;
	}

	private void patternActiveClearForResult() {
		String pattern = "";
		for (int i=0; i<mPatternDataList.size(); i++) {
			// Ids are shifted to the range 1 to 9, so a trace through top-left, centre and
			// bottom-right yields "159"; a release that touched no dot yields an empty string.
			int patternId = mPatternDataList.get(i).id + 1;
			pattern += String.valueOf(patternId);
		}

		if (mResultListener != null) {
			mResultListener.onResult(this, pattern);
		}
	}

//--------Graphic part start--------//
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		// init needs real dimensions to lay out the grid, and isInit keeps later measure passes
		// from rebuilding it.
		if (mWidth > 0 && mHeight > 0 && !isInit) {
			init();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInit)
			return;

		int patternOffset = 0;
		int i;
		for (i=0; i<9; i++) {
			Pattern pattern = mPatternList.get(i);
			canvas.drawBitmap(mDefaultPattern, pattern.point.x - mPatternImageSize / 2 - patternOffset, pattern.point.y - mPatternImageSize / 2 - patternOffset, null);
		}

		// Each touch event adds the dot under it too, so none is lost between redraws.
		contactTouchPoint();

		if (mPatternDataList != null && mPatternDataList.size() > 0) {
			Pattern prevPattern = null;

			mPLinePaint.setColor(mLineColor);
			for (i=0; i<mPatternDataList.size(); i++) {
				Pattern pattern = mPatternDataList.get(i);
				// The error bitmap is drawn over each traced dot only after resultMatchingFail has
				// set the retry colour.
				if (mLineColor != mTryColor) {
					if (mLineColor == mRetryColor) {
						canvas.drawBitmap(mErrorPattern, pattern.point.x - mPatternImageSize / 2 - patternOffset, pattern.point.y - mPatternImageSize / 2 - patternOffset, null);
					}
				}
				if (prevPattern != null) {
					canvas.drawLine(prevPattern.point.x, prevPattern.point.y, pattern.point.x, pattern.point.y, mPLinePaint);
				}
				prevPattern = pattern;
			}

			// While the finger is still down, a trailing segment follows it from the last dot.
			if (isPatternActive && prevPattern != null) {
				canvas.drawLine(prevPattern.point.x, prevPattern.point.y, mTouchPoint.x, mTouchPoint.y, mPLinePaint);
			}
		}

		// White centre marks are drawn last, over the lines, with a radius equal to the stroke
		// width; the paint colour is restored for the next frame.
		for (i=0; i<9; i++) {
			Pattern pattern = mPatternList.get(i);
			mPLinePaint.setColor(0xFFFFFFFF);
			canvas.drawCircle(pattern.point.x, pattern.point.y, mPLinePaint.getStrokeWidth(), mPLinePaint);
			mPLinePaint.setColor(mLineColor);
		}
	}
//--------Graphic part end--------//

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the events unconsumed while input is disabled.
		if (!isTouchEnable) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchPoint.x = (int) event.getX();
			mTouchPoint.y = (int) event.getY();

			if (mResultListener != null) {
				mResultListener.onStart();
			}

			// A new touch discards the previous trace, its red colour and any pending delayed
			// clear.
			for (int i=0; i < mPatternList.size(); i++) {
				mPatternList.get(i).isCon = false;
			}
			mPatternDataList.clear();

			isPatternActive = true;
			mLineColor = mTryColor;
			cancelClearHandler();
			contactTouchPoint();
			break;
		// A cancelled gesture is reported just like a release, after one last hit check at the
		// final point.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchPoint.x = (int) event.getX();
			mTouchPoint.y = (int) event.getY();
			contactTouchPoint();
			isPatternActive = false;
			patternActiveClearForResult();
			break;
		case MotionEvent.ACTION_MOVE:
			mTouchPoint.x = (int) event.getX();
			mTouchPoint.y = (int) event.getY();
			contactTouchPoint();
			break;
		}

		invalidate();
		return true;
	}

	private void contactTouchPoint() {
		// Nothing is added before ACTION_DOWN sets isPatternActive, or once all nine dots are
		// used.
		if (isPatternActive && mPatternDataList.size() < 9) {
			boolean isContact = false;

			int contactId = checkPatternContact(mTouchPoint);
			isContact = (contactId < 0) ? false : true;

			if (isContact) {
				Pattern pattern = mPatternList.get(contactId);
				if (!pattern.isCon) {
					pattern.isCon = true;
					mPatternDataList.add(pattern);
				}
			}
		}
	}
}
