/*
 * Builds UI pieces for the lock screen: list styling, dp/px conversion, alpha on any API level, a
 * blurred and darkened background bitmap, drawable-to-bitmap conversion, and the status bar
 * height. The background is taken from whichever package MxLockManager reports as selected,
 * falling back to this app's own drawable. The status bar height is measured once from the window
 * and then cached in shared preferences under PREF_STATUSHEIGHT, so later calls skip the
 * measurement.
 */
package com.ralbetro.tialock.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import com.syvalin.mxlock.MxLockManager;
import com.syvalin.mxlock.R;
import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.copier_lib.util.EffectBlur;

public class DisplayHelper {
	/**
	 * A white color in ARGB form with alpha 0x14 (20 of 255), so it is about 8% opaque.
	 */
	public static final int LIST_LINE_COLOR = 0x14FFFFFF;

	private final static String PREF_STATUSHEIGHT = "PREF_STATUSHEIGHT";
	
	/**
	 * Gives the list a one-pixel translucent white divider and the preference selector. A
	 * transparent cache color hint stops the list from painting a solid background while it
	 * scrolls.
	 */
	public static void setListViewForm(Context context,ListView list) {
		ColorDrawable divider = new ColorDrawable(context.getResources().getColor(R.color.teemo_white_alpha20));
		list.setDivider(divider);
		list.setDividerHeight(1);
		list.setSelector(R.drawable.teemo_selector_preference_bg);
		list.setCacheColorHint(Color.TRANSPARENT);
	}

	
    public static float convertToDpFromPx(Context context,float px){
    	return px/context.getResources().getDisplayMetrics().density;
    }
    /**
     * The result is clamped to at least 1 pixel. For example, at density 2.0, 0.3 dp gives 0.6 px,
     * which becomes 1.
     */
    public static float convertToPxFromDp(Context context,float dp){
    	float ret = dp*context.getResources().getDisplayMetrics().density;
    	if(ret <1)
    		ret = 1;
    	return ret;
    }

    @SuppressLint("NewApi")
	public static void setAlpha(View v, float alpha) {
	    if (v != null) {
	    	// Before Honeycomb, View.setAlpha does not exist, so a zero-duration AlphaAnimation
	    	// from alpha to alpha is used, and fillAfter keeps the view at that alpha afterwards.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    		AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
	    		alphaAnimation.setDuration(0);
	    		alphaAnimation.setFillAfter(true);
	    		v.startAnimation(alphaAnimation);
	        } else {
	        	v.setAlpha(alpha);
	        }
	    }
    }
    
	/**
	 * Returns the selected theme's "tialock_background" drawable, blurred with radius 10 and
	 * darkened. If the theme is missing or the resource is missing or cannot be decoded, this
	 * app's own background is used instead.
	 */
	public static Bitmap getBackgroundImage(Context context) {
		String packageName = MxLockManager.getSelectPackage(context);
		Bitmap bm = null;
		
		if(!packageName.equals(context.getPackageName())){			
			Context themeContext = null;
			try {
				themeContext = context.createPackageContext(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			if(themeContext != null){
				int id = themeContext.getResources().getIdentifier("tialock_background", "drawable", packageName);
				if(id != 0){
					try{
						bm = BitmapFactory.decodeResource(themeContext.getResources(), id);
					}
					catch(Exception e){
						//ignore
					}
				}
			}
		}
		
		// Reached when the selected package is this app, or when loading from the theme failed.
		if(bm == null)
			bm =BitmapFactory.decodeResource(context.getResources(), R.drawable.tialock_background);
		
		Bitmap blurBitmap = EffectBlur.fastblur(bm,10);
		
		Canvas canvas = new Canvas(blurBitmap);
		// Paints gray (51,51,51) at alpha 128 of 255, about half opacity, over the blur to darken
		// it.
		canvas.drawARGB(128, 51, 51, 51);
		
		return blurBitmap;
	}
	

	/**
	 * A BitmapDrawable's own bitmap is returned, so the caller shares it with the drawable. Any
	 * other drawable is drawn into a new RGB_565 bitmap, which has no alpha channel, at its
	 * intrinsic size, so it needs a positive intrinsic width and height. A null drawable returns
	 * null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if(drawable == null)
			return null;
		Bitmap bitmap = null;
		
		if(drawable instanceof BitmapDrawable)
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		else{
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
		}
		
		return bitmap;
	}
	
	/**
	 * A stored value of 0 means "not measured yet". The height is the top edge of the window's
	 * visible display frame.
	 */
	public static int  getStatusBarHeight(Activity act){
		int statusBarHeight = DataManager.getSharedPreferences(act).getInt(PREF_STATUSHEIGHT, 0);
		
		if(statusBarHeight == 0){
			Rect rectgle= new Rect();
			rectgle.right = 0;
			act.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
			statusBarHeight = rectgle.top;
			
			// A measurement of 0 is not stored, so the next call measures again.
			if(statusBarHeight > 0)
				DataManager.setPreferenceValue(DataManager.getSharedPreferences(act), PREF_STATUSHEIGHT, statusBarHeight);
			
		}
		
		return statusBarHeight ;
	}
}
