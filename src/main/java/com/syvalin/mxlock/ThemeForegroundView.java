/*
 * Builds a lock-screen foreground layer with a draggable image clock and an optional sticker
 * screen on top. onCreate reads theme preferences, inflates the layout, caches the clock's image
 * views and restores the saved clock margins. onResume redraws the time and starts a 100 ms timer
 * whose task posts to a Handler, so updateTime runs on the thread that built this view, and
 * onPause cancels that timer. Dragging the clock shifts its margins inside the root layout and
 * stores them on release. A second preference file decides whether a PororoScreen is added, and
 * that screen then receives the resume, pause and destroy calls.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.mmi.ThemeViewBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ThemeForegroundView extends ThemeViewBase {
	
	private RelativeLayout mView;
	private Timer mClockUpdateTimer;
	private View mClockView;
	PororoScreen mPororoScreen;
	/**
	 * Each move adds the offset between the current touch point and the down point to the margins.
	 * Returning true after a down event keeps the view receiving the rest of the gesture.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		private float pressX = 0F;
		private float pressY = 0F;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Without an activity the preferences cannot be reached, so the touch is left
			// unhandled.
			if (getTiaLockActivity() == null) return false;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressX = event.getX();
				pressY = event.getY();
				break;
				
			case MotionEvent.ACTION_MOVE:
				moveClock(event.getX() - pressX, event.getY() - pressY);
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				moveClock(event.getX() - pressX, event.getY() - pressY);
				saveClockPosition();
				break;
			}
			
			return true;
		}
	};
	
	/**
	 * Position matters, because updateTime indexes mClockNumView by slot: 0–3 year digits, 4
	 * month, 5–6 day digits, 7 weekday, 8–9 hour, 10–11 minute, 12 AM/PM.
	 */
	private int[] mNumId = new int[] {
			R.id.theme_foreground_clock_y0, R.id.theme_foreground_clock_y1, R.id.theme_foreground_clock_y2, R.id.theme_foreground_clock_y3, // year
			R.id.theme_foreground_clock_month,
			R.id.theme_foreground_clock_d0, R.id.theme_foreground_clock_d1, R.id.theme_foreground_clock_week,
			R.id.theme_foreground_clock_h0, R.id.theme_foreground_clock_h1, R.id.theme_foreground_clock_m0, R.id.theme_foreground_clock_m1, R.id.theme_foreground_clock_amp
	};
	/**
	 * Field initializers run in declaration order, so mNumId is already filled here and len is 13.
	 */
	private final int len = mNumId.length;	
	private ImageView[] mClockNumView = new ImageView[len];
	
	/**
	 * Indexed by Calendar.AM_PM, where 0 is AM and 1 is PM.
	 */
	private final int[] mImageId_apm = new int[] {
			R.drawable.theme_am, R.drawable.theme_pm
	};
	
	/**
	 * Indexed 0–6 from DAY_OF_WEEK minus 1, so slot 0 is Sunday.
	 */
	private final int[] mImageId_week = new int[] {
			R.drawable.theme_week_0, R.drawable.theme_week_1, R.drawable.theme_week_2, R.drawable.theme_week_3, R.drawable.theme_week_4, R.drawable.theme_week_5, R.drawable.theme_week_6
	};
	
	/**
	 * Indexed by Calendar.MONTH, which runs from 0 to 11.
	 */
	private final int[] mImageId_month = new int[] {
			R.drawable.theme_month_0, R.drawable.theme_month_1, R.drawable.theme_month_2, R.drawable.theme_month_3, R.drawable.theme_month_4, R.drawable.theme_month_5,
			R.drawable.theme_month_6, R.drawable.theme_month_7, R.drawable.theme_month_8, R.drawable.theme_month_9, R.drawable.theme_month_10, R.drawable.theme_month_11
	};
	
	/**
	 * Large digits, used for the hour and minute slots.
	 */
	private final int[] mImageId_num_b = new int[] {
			R.drawable.theme_num_b_0, R.drawable.theme_num_b_1, R.drawable.theme_num_b_2, R.drawable.theme_num_b_3, R.drawable.theme_num_b_4, R.drawable.theme_num_b_5,
			R.drawable.theme_num_b_6, R.drawable.theme_num_b_7, R.drawable.theme_num_b_8, R.drawable.theme_num_b_9
	};
	
	/**
	 * Small digits, used for the year and day slots.
	 */
	private final int[] mImageId_num_s = new int[] {
			R.drawable.theme_num_s_0, R.drawable.theme_num_s_1, R.drawable.theme_num_s_2, R.drawable.theme_num_s_3, R.drawable.theme_num_s_4, R.drawable.theme_num_s_5,
			R.drawable.theme_num_s_6, R.drawable.theme_num_s_7, R.drawable.theme_num_s_8, R.drawable.theme_num_s_9
	};
	
	private boolean isClockEnable = false;
	/**
	 * The pattern stops at the minute plus the AM/PM marker, so the output changes at most once a
	 * minute while the timer checks it every 100 ms.
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddhhmma", Locale.ENGLISH);
	/**
	 * Formatter output is digits followed by AM or PM and cannot equal this pattern text, so the
	 * first updateTime always redraws.
	 */
	private String mShowTime = "yyyyMMddhhmma-MM-E";
	
	@Override
	public void onCreate() {
		
		isClockEnable = DataManager.getPreferenceValueBoolean(DataManager.getThemeSharedPreferences(getTiaLockActivity()), "mx_check_enableclock", true);
		LayoutInflater inflater = (LayoutInflater) getTiaLockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = (RelativeLayout) inflater.inflate(R.layout.theme_foreground, null);
		mClockView = mView.findViewById(R.id.theme_foreground_clock);
		
		if (isClockEnable) {
			mClockView.setVisibility(View.VISIBLE);
			mClockView.setOnTouchListener(mOnTouchListener);
			
			for (int i = 0; i < len; i++) {
				mClockNumView[i] = (ImageView)mClockView.findViewById(mNumId[i]);
				// A non-null Integer tag lets getImage call equals on it, and 0 never matches a
				// real resource, so the first image is always set.
				mClockNumView[i].setTag(Integer.valueOf(0));
			}
			
			resetClockPosition();
			Animation animation = AnimationUtils.loadAnimation(getTiaLockActivity(), R.anim.theme_background_fadein);
			mClockView.startAnimation(animation);
			
		} else {
			mClockView.setVisibility(View.INVISIBLE);
		}
		
		// A value of -1 means the key is unset. If either key is set, the screen is added as the
		// last child, which draws it above the clock. Only the sticker type is passed on.
		int typeSticker = DataManager.getSharedPreferences(getTiaLockActivity(), "PORORO_SHAREDPREFERENCES").getInt("PORORO_TYPE_STICKER", -1);
		int typeFrame = DataManager.getSharedPreferences(getTiaLockActivity(), "PORORO_SHAREDPREFERENCES").getInt("PORORO_TYPE_FRAME", -1);

		if(typeSticker != -1 || typeFrame != -1)
		{
			mPororoScreen = new PororoScreen(getTiaLockActivity(),0,0,PororoScreen.MODE_SCREEN);
			mView.addView(mPororoScreen.getView());
			mPororoScreen.setStickerType(typeSticker);
		}
		
	}
	
	@Override
	public View getView() {
		return mView;
	}
	
	@Override
	public void onResume() {
		if (isClockEnable) {
			// Drawing right away avoids a blank clock before the first timer tick.
			updateTime();
			setClockUpdateTimer();
		}
		if(mPororoScreen != null)
			mPororoScreen.onResume();
	}
	
	@Override
	public void onPause() {
		if (isClockEnable) {
			removeClockUpdateTimer();
		}
		if(mPororoScreen != null)
			mPororoScreen.onPause();
		
	}
	
	@Override
	public void onDestroy() {
		if(mPororoScreen != null)
			mPororoScreen.onDestroy();
	}
	
	private void resetClockPosition() {
		// Without a saved value, the clock sits 40 px from the left and top.
		int leftMargin = DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(getTiaLockActivity()), "foreground_clock_leftMargin", 40);
		int topMargin = DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(getTiaLockActivity()), "foreground_clock_topMargin", 40);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClockView.getLayoutParams();
		params.leftMargin = leftMargin;
		params.topMargin = topMargin;
		mClockView.setLayoutParams(params);
	}
	
	private void saveClockPosition() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClockView.getLayoutParams();
		DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(getTiaLockActivity()), "foreground_clock_leftMargin", params.leftMargin);
		DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(getTiaLockActivity()), "foreground_clock_topMargin", params.topMargin);
	}
	
	/**
	 * Clamps the new margins so the clock stays inside mView. For example, with mView 1080 wide,
	 * the clock 400 wide, a left margin of 600 and x of 200, 800 + 400 exceeds 1080, so leftMargin
	 * becomes 680. A negative margin becomes 0.
	 */
	private void moveClock(float x, float y) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClockView.getLayoutParams();
		
		int leftMargin = params.leftMargin + Math.round(x);
		int topMargin = params.topMargin + Math.round(y);
		
		if (mClockView.getWidth() + leftMargin > mView.getWidth()) {
			leftMargin = mView.getWidth()- mClockView.getWidth();
		} else if (leftMargin < 0) {
			leftMargin = 0;
		}
		
		if (mClockView.getHeight() + topMargin > mView.getHeight()) {
			topMargin = mView.getHeight()- mClockView.getHeight();
		} else if (topMargin < 0) {
			topMargin = 0;
		}
		
		params.leftMargin = leftMargin;
		params.topMargin = topMargin;
		
		mClockView.setLayoutParams(params);
	}
	
	
	//time
	private void updateTime() {
		
		String now = mSimpleDateFormat.format(Long.valueOf(System.currentTimeMillis()));
		
		// redraw only when the formatted time changes
		if (!now.equals(mShowTime)) {
			mShowTime = now;
			
			// The Calendar is read separately. The formatted string only decides whether to
			// redraw.
			Calendar calendar = Calendar.getInstance();
			// The digits come from division and remainder, for example 3791 gives 3, 7, 9 and 1.
			int temp = calendar.get(Calendar.YEAR);
			getImage(mClockNumView[0], temp / 1000);
			getImage(mClockNumView[1], (temp % 1000) / 100);
			getImage(mClockNumView[2], (temp % 100) / 10);
			getImage(mClockNumView[3], temp % 10);
			
			getImage(mClockNumView[4], calendar.get(Calendar.MONTH));
			
			temp = calendar.get(Calendar.DAY_OF_MONTH);
			getImage(mClockNumView[5], temp / 10);
			getImage(mClockNumView[6], temp % 10);
			
			// DAY_OF_WEEK runs from 1 for Sunday to 7, and subtracting 1 fits the 0–6 week table.
			getImage(mClockNumView[7], calendar.get(Calendar.DAY_OF_WEEK) - 1);
			
			int apm = calendar.get(Calendar.AM_PM);
			getImage(mClockNumView[12], apm);
			
			// HOUR is 0–11, so at 12:05 PM it reads 0, which is shown as 12, giving the digits 1
			// and 2.
			temp = calendar.get(Calendar.HOUR);
			if (temp == 0) temp = 12;
			getImage(mClockNumView[8], temp / 10);
			getImage(mClockNumView[9], temp % 10);
			
			temp = calendar.get(Calendar.MINUTE);
			getImage(mClockNumView[10], temp / 10);
			getImage(mClockNumView[11], temp % 10);
		}
	}
	
	/**
	 * Picks the table by the view's id and looks up idx in it. A negative or out-of-range idx, or
	 * an id not listed, leaves resId at 0, so the image stays as it was.
	 */
	private void getImage(ImageView iv, int idx) {
		if (idx < 0) return;
		
		int resId = 0;
		switch (iv.getId()) {
		case R.id.theme_foreground_clock_amp:
			if(idx < mImageId_apm.length) resId = mImageId_apm[idx];
			break;
		case R.id.theme_foreground_clock_week:
			if(idx < mImageId_week.length) resId = mImageId_week[idx];
			break;
		case R.id.theme_foreground_clock_month:
			if(idx < mImageId_month.length) resId = mImageId_month[idx];
			break;
		case R.id.theme_foreground_clock_y0:
		case R.id.theme_foreground_clock_y1:
		case R.id.theme_foreground_clock_y2:
		case R.id.theme_foreground_clock_y3:
		case R.id.theme_foreground_clock_d0:
		case R.id.theme_foreground_clock_d1:
			if(idx < mImageId_num_s.length) resId = mImageId_num_s[idx];
			break;
		case R.id.theme_foreground_clock_h0:
		case R.id.theme_foreground_clock_h1:
		case R.id.theme_foreground_clock_m0:
		case R.id.theme_foreground_clock_m1:
			if(idx < mImageId_num_b.length) resId = mImageId_num_b[idx];
			break;
		}
		
		// the tag holds the resource currently shown, to skip redundant updates
		if (resId != 0 && !iv.getTag().equals(resId)) {
			iv.setTag(Integer.valueOf(resId));
			iv.setImageResource(resId);
		}
	}

	private void setClockUpdateTimer() {
		// The null check keeps repeated onResume calls from starting a second timer. The first
		// tick comes after 100 ms, then one every 100 ms.
		if (mClockUpdateTimer == null) {
			mClockUpdateTimer = new Timer();
			mClockUpdateTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// TimerTask runs on the Timer's own background thread. Sending a message moves
					// the view update onto the handler's thread.
					mUpdateHandler.sendEmptyMessage(0);
				}
			}, 100, 100);
		}
	}
	
	private void removeClockUpdateTimer() {
		if (mClockUpdateTimer != null) {
			// A cancelled Timer cannot schedule again, so it is dropped and setClockUpdateTimer
			// creates a fresh one on the next resume.
			mClockUpdateTimer.cancel();
			mClockUpdateTimer = null;
		}
	}
	
	private Handler mUpdateHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Overriding dispatchMessage means every message, whatever its what value, runs
			// updateTime before normal handling.
			updateTime();
			super.dispatchMessage(msg);
		}
	};
}
