/*
 * Theme extension that tells the theme layer which background image to show by sending
 * REFLECT_IMAGE events through sendExtendedEvents. onCreate reads the image count and the slide
 * interval from theme preferences, builds five fixed photo paths in the app's files directory, and
 * first sends a TRANSPARENCY image event. updateImage then sends NOIMAGE or the single image once,
 * or steps through several images one per call. onPause cancels any slide timer.
 */
package com.syvalin.mxlock;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.copier_lib.core.ThemeReflectExpand;

import java.util.Timer;

public class MxThemeReflect extends ThemeReflectExpand
{
	private final String LOG_TAG = this.getClass().getName();
	private final String EVENTNAME = "REFLECT_IMAGE";
	
	/**
	 * Static, so it is shared by every instance; setting it to -1 makes updateImage read the count
	 * from preferences again.
	 */
	public static int TOTAL_IMAGE = 0;
	private String[] ImageUrl = new String[5];
	private int imageIndex = -1;
	private boolean isUpdated;
	private boolean notshow;
	private long time_resume;
	private long slideTime = 0;
	private Timer mSlideTimer;
    
	public MxThemeReflect()
	{
		isUpdated = false;
		notshow = false;
	}
	
    private void updateImage()
    {
    	if (TOTAL_IMAGE == -1)
    		TOTAL_IMAGE = DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(getMxLockActivity()),"image_count", 0);

    	if ( TOTAL_IMAGE == 0)// no image
    	{
    		// isUpdated makes the no-image and single-image events go out only once, until
    		// onCreate resets the flag.
    		if ( isUpdated == false ){
    			String[] arg = { "NOIMAGE" };
        		sendExtendedEvents(EVENTNAME, arg);
        		isUpdated = true;
    		}
    	}
    	else if ( TOTAL_IMAGE == 1)
    	{
    		if ( isUpdated == false ){
    			String[] arg = { "IMAGE" , ImageUrl[0] };
	    		sendExtendedEvents(EVENTNAME, arg);
	    		isUpdated = true;
    		}
    	}
    	else
    	{
    		// Cycles through the images: with 3 images, imageIndex goes -1 to 0, then 1, 2, and
    		// back to 0.
    		imageIndex++;
    	
    		if (imageIndex >= TOTAL_IMAGE)
    		{
    			imageIndex = 0; //update first image
    		}
			
	    	String[] arg = { "IMAGE" , ImageUrl[imageIndex] };
	    	sendExtendedEvents(EVENTNAME, arg);
    	}
    }
	
	@Override
	protected void onCreate()
	{
		super.onCreate();
		activeUpdatePreference();
		
		isUpdated = false;
		TOTAL_IMAGE = DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(mActivity),"image_count", 0);
		
		for ( int i=0; i< 5; i++ )
			ImageUrl[i] = mActivity.getFilesDir() + "/livephoto" + Integer.toString(i) + ".jpg";
	
		// The interval is stored as a string of seconds; for example, "5" becomes 5000 ms.
		slideTime = Integer.parseInt(DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(mActivity),"mx_list_background_slide", "0")) * 1000L;

		String[] arg = { "IMAGE" , "TRANSPARENCY" };
		sendExtendedEvents(EVENTNAME, arg);
	}
	
	@Override
	protected int onCommand(String[] args) {
		
		String command = args[0];
		
		if(command.equals("Image"))
		{
			String param = args[1];
			// An "Image" command with the parameter INIT returns 0 here; every other command goes
			// to the base class.
			if (param.equals("INIT"))
			{
				return 0;
			}
		}
		return super.onCommand(args);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A pause less than 300 ms after time_resume sets notshow.
		if ( (System.currentTimeMillis() - time_resume) < 300 )
		{
			notshow = true;
		}
		removeSlideShowTimer();
	}
	
	private void setSlideShowTimer()
	{
	}
	
	private void removeSlideShowTimer()
	{
		if (mSlideTimer != null)
		{
			mSlideTimer.cancel();
			mSlideTimer = null;
		}
	}
}
