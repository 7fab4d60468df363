/*
 * Shows the lock-screen background from up to five photos named livephoto0–4.jpg in the app's
 * files directory, with the count taken from the theme preference "image_count". With no photos it
 * shows a default drawable once, with one photo it decodes it once, and with more it cycles
 * through them on a Timer. Each tick goes through a Handler to updateImage, the file is decoded in
 * an AsyncTask, and the bitmap is added as a new ImageView on top. When its fade-in ends, the
 * older images are removed. A PororoScreen frame is added when a frame type is saved, and
 * onResume/onPause start and stop the slideshow.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.mmi.ThemeViewBase;

import java.util.Timer;
import java.util.TimerTask;

public class ThemeBackgroundView extends ThemeViewBase {

	private ViewGroup mImageGroup;
	private View mView;
	private Handler mUpdateHandler;
    private Timer mSlideTimer;

	/**
	 * Paths for all five slots are built in onCreate; only the first TOTAL_IMAGE are ever loaded.
	 */
	private String[] ImageUrl = new String[5];
	private int TOTAL_IMAGE = 0;
	/**
	 * Static, so a new instance carries on the rotation from the last image shown.
	 */
	private static int imageIndex = -1;
	/**
	 * Slide interval in milliseconds; 0 turns the slideshow off.
	 */
	private long slideTime = 0;
	/**
	 * Keeps the zero- and one-image cases from loading again on later resumes.
	 */
	private boolean isUpdated = false;
	
	PororoScreen mPororoScreen;
	
	/**
	 * Set when a pause comes within 300 ms of the last resume, so that the next resume skips
	 * reloading the image.
	 */
	private boolean notshow = false;
	
	private long time_pause, time_resume;
	
	private FrameLayout.LayoutParams frameImageEditParam = null;
	
	@Override
	public void onCreate() {
		LayoutInflater inflater = (LayoutInflater) getTiaLockActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.theme_background, null);

		mImageGroup = (ViewGroup) mView.findViewById(R.id.image);
		
		TOTAL_IMAGE = DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(getTiaLockActivity()), "image_count", 0);
		
		for (int i = 0; i < 5; i++) {
			ImageUrl[i] = getTiaLockActivity().getFilesDir() + "/livephoto"
					+ Integer.toString(i) + ".jpg";
		}

		// Stored as a string of seconds; for example "5" gives 5000 ms.
		slideTime = Integer.parseInt(DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(getTiaLockActivity()),
				"mx_list_background_slide","0")) * 1000L;

		// Every message, whatever its content, triggers updateImage on this Handler's thread,
		// which is the thread that ran onCreate.
		mUpdateHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				updateImage();
				super.dispatchMessage(msg);
			}
		};
		
		int typeFrame = DataManager.getSharedPreferences(getTiaLockActivity(), "PORORO_SHAREDPREFERENCES").getInt("PORORO_TYPE_FRAME", -1);
		
		if(typeFrame != -1){
			mPororoScreen = new PororoScreen(getTiaLockActivity(), 0, 0, PororoScreen.MODE_SCREEN);
			
			ViewGroup frame = (ViewGroup) mView.findViewById(R.id.frame);
			frame.addView(mPororoScreen.getView());
			
			mPororoScreen.setFrameType(typeFrame);
			
			// Saved image geometry is used only for frame types 20 and above, when there are
			// photos and the edit flag is set.
			if (typeFrame >= 20 && TOTAL_IMAGE != 0) {
				SharedPreferences sharedPreferences = DataManager.getSharedPreferences(getTiaLockActivity(), "PORORO_SHAREDPREFERENCES");
				boolean editFlag = sharedPreferences.getBoolean("PORORO_IMAGE_EDIT", false);
				if (editFlag) {
					frameImageEditParam = new FrameLayout.LayoutParams(sharedPreferences.getInt("PORORO_IMAGE_WIDTH", 0), sharedPreferences.getInt("PORORO_IMAGE_HEIGHT", 0));
					frameImageEditParam.leftMargin = sharedPreferences.getInt("PORORO_IMAGE_X", 0);
					frameImageEditParam.topMargin = sharedPreferences.getInt("PORORO_IMAGE_Y", 0);
				}
			}
		}
	}
	
	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void onPause() {
		if(mPororoScreen != null){
			mPororoScreen.onPause();
		}
		
		
		time_pause = System.currentTimeMillis();
		
		// For example, a resume at t and a pause at t+200 ms gives 200 < 300, so notshow is set.
		if(time_pause - time_resume < 300){
			notshow = true;
		}
		
		removeSlideShowTimer();
	}

	@Override
	public void onResume() {
		if(mPororoScreen != null){
			mPororoScreen.onResume();
		}
		
		time_resume = System.currentTimeMillis();
		
		if(notshow){
			notshow = false;
		}else{
			updateImage();
		}
		
		setSlideShowTimer();
	}

    private void setSlideShowTimer() {
        // Starts a timer only for a positive interval, more than one image and no running timer.
        // The first tick comes one full interval after onResume, which has already shown an image.
        if (slideTime > 0 && TOTAL_IMAGE > 1 && mSlideTimer == null) {
            mSlideTimer = new Timer();
            mSlideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the view work goes through the
                    // Handler.
                    mUpdateHandler.sendEmptyMessage(0);
                }
            }, slideTime, slideTime);
        }
    }
    
    private void removeSlideShowTimer() {
        if (mSlideTimer != null) {
        	mSlideTimer.cancel();
        	// Cleared so setSlideShowTimer can create a new Timer, since a cancelled Timer can't
        	// be scheduled again.
        	mSlideTimer = null;
        }
    }

	@Override
	public void onDestroy() {
		// A decode or slide still pending would reach the group after it is gone.
		if (mLoaderTask != null) mLoaderTask.cancel(false);
		// Drops slide ticks the timer had already queued.
		mUpdateHandler.removeMessages(0);
		mImageGroup = null;
		if(mPororoScreen != null)
			mPororoScreen.onDestroy();
		
	}

	private void updateImage() {
			if (TOTAL_IMAGE == 0) {
                if (!isUpdated) {
                    ImageView iv = makeImageView();
                    mImageGroup.addView(iv);
                    iv.setImageResource(R.drawable.default_image);
		            isUpdated = true;
		            setAnimation(iv);
                }
			} else if (TOTAL_IMAGE == 1) {
				if (!isUpdated) {
					isUpdated = true;
					updateImageAsync(ImageUrl[0]);
				}
			} else {
				// With TOTAL_IMAGE 3 the index runs -1→0, then 1, 2, 0, and so on.
				imageIndex++;
				if (imageIndex >= TOTAL_IMAGE) {
					imageIndex = 0;
				}
				updateImageAsync(ImageUrl[imageIndex]);
			}
	}
	
	private void setAnimation(ImageView iv) {
		// The first image has nothing beneath it, so it appears without a fade and is kept.
		if (mImageGroup.getChildCount() > 1) {
			Animation animation = AnimationUtils.loadAnimation(
					getTiaLockActivity(),
					R.anim.theme_background_fadein);
			animation.setAnimationListener(mAnimationListener);
			iv.startAnimation(animation);
		}
	}

	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Removes from index 0, the oldest and bottom child, until only the newest image
			// remains.
			while (mImageGroup.getChildCount() > 1) {
				mImageGroup
						.removeView(mImageGroup.getChildAt(0));
			}
			System.gc();
		}

	};

    private boolean isRunning = false;
    private LoaderAsyncTask mLoaderTask;

	private void updateImageAsync(String file) {
        // A request that arrives while a decode is in flight is dropped; setImage clears the flag.
        if (!isRunning) {
            isRunning = true;
            mLoaderTask = new LoaderAsyncTask();
            mLoaderTask.execute(file);
        }
	}
	
	private ImageView makeImageView() {
	    ImageView iv = new ImageView(getTiaLockActivity());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        
    	// Framed images use the saved size and margins in place of filling the group.
    	if(frameImageEditParam != null){
        	iv.setLayoutParams(frameImageEditParam);
        }else{
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT);
            iv.setLayoutParams(params);
        }
        
        return iv;
	}
	
	private void setImage(Bitmap bm) {
	    // A failed decode adds no view but still clears isRunning, so later ticks can load again.
	    if (bm != null) {
    		ImageView iv = makeImageView();
            mImageGroup.addView(iv);
    		iv.setImageBitmap(bm);
    		setAnimation(iv);
	    }    		
		isRunning = false;
	}

    private Bitmap getBitmap(String file) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferQualityOverSpeed = true;
        return BitmapFactory.decodeFile(file, opt);
    }
	
	private class LoaderAsyncTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
            // Decoding runs off the UI thread; onPostExecute hands the bitmap back on the UI
            // thread.
            return getBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			setImage(result);
		}
	}
}
