/*
 * Builds the frame-and-sticker overlay view for a lock screen theme and keeps the sticker's size
 * and position in shared preferences. The constructor inflates the layout and works out scale
 * factors between a preview image and the full display. setFrameType and setStickerType choose
 * drawables by index, and sticker sizing is deferred to initStickerParam. In MODE_EDIT_STICKER a
 * touch listener drags and pinch-resizes the sticker and keeps a border view matching it. saveData
 * writes the geometry back at full-screen scale, so the other modes can read it again.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.mmi.ThemeViewInterface;

public class PororoScreen implements ThemeViewInterface {
	/**
	 * Preference file name and keys. Sizes and positions are stored in full-screen pixels, and the
	 * type keys hold indices into the resource arrays below.
	 */
	public static final String PORORO_SHAREDPREFERENCES = "PORORO_SHAREDPREFERENCES";
	public static final String PORORO_STICKER_WIDTH = "PORORO_STICKER_WIDTH";
	public static final String PORORO_STICKER_HEIGHT = "PORORO_STICKER_HEIGHT";
	public static final String PORORO_STICKER_X = "PORORO_STICKER_X";
	public static final String PORORO_STICKER_Y = "PORORO_STICKER_Y";
	public static final String PORORO_IMAGE_WIDTH = "PORORO_IMAGE_WIDTH";
	public static final String PORORO_IMAGE_HEIGHT = "PORORO_IMAGE_HEIGHT";
	public static final String PORORO_IMAGE_X = "PORORO_IMAGE_X";
	public static final String PORORO_IMAGE_Y = "PORORO_IMAGE_Y";
	public static final String PORORO_IMAGE_EDIT = "PORORO_IMAGE_EDIT";
	public static final String PORORO_TYPE_STICKER = "PORORO_TYPE_STICKER";
	public static final String PORORO_TYPE_FRAME = "PORORO_TYPE_FRAME";
	
    /**
     * MODE_SCREEN shows the saved sticker at full size, MODE_EDIT_STICKER makes it draggable and
     * resizable in a scaled preview, and MODE_EDIT_FRAME shows the saved sticker scaled down into
     * the preview.
     */
    public static int MODE_SCREEN		= 0;
    public static int MODE_EDIT_STICKER		= 1;
    public static int MODE_EDIT_FRAME					= 2;
	

    /**
     * Position in this array is the value stored under PORORO_TYPE_FRAME, so reordering or
     * inserting entries changes which frame a saved index shows. Valid indices are 0 to 23.
     */
    private final int[] mResIdFrame = {
    		   R.drawable.pororo_frame_01,
    		   R.drawable.pororo_frame_02,
    		   R.drawable.pororo_frame_03,
    		   R.drawable.pororo_frame_04_01,
    		   R.drawable.pororo_frame_05_01,
    		   R.drawable.pororo_frame_06,
    		   R.drawable.pororo_frame_07,
    		   R.drawable.pororo_frame_08,
    		   R.drawable.pororo_frame_09_1,
    		   R.drawable.pororo_frame_10,
    		   R.drawable.pororo_frame_11,
    		   R.drawable.pororo_frame_12,
    		   R.drawable.pororo_frame_13,
    		   R.drawable.pororo_frame_14,
    		   R.drawable.pororo_frame_15_1,
    		   R.drawable.pororo_frame_16,
    		   R.drawable.pororo_frame_17,
    		   R.drawable.pororo_frame_18,
    		   R.drawable.pororo_frame_19,
    		   R.drawable.pororo_frame_20,
    		   R.drawable.pororo_frame_24,
    		   R.drawable.pororo_frame_21,
    		   R.drawable.pororo_frame_22,
    		   R.drawable.pororo_frame_23 };
    	/**
    	 * Each entry is used as an AnimationDrawable by setStickerType. Its position is the index
    	 * saved under PORORO_TYPE_STICKER, with valid values 0 to 29.
    	 */
    	private final int[] mResIdSticker = {
    		   R.drawable.pororo_sticker_ballonkrong,
    		   R.drawable.pororo_sticker_bear,
    		   R.drawable.pororo_sticker_dancepety,
    		   R.drawable.pororo_sticker_drawingeddy,
    		   R.drawable.pororo_sticker_fightingpororo,
    		   R.drawable.pororo_sticker_fish,
    		   R.drawable.pororo_sticker_flowerkrong,
    		   R.drawable.pororo_sticker_flowermokey,
    		   R.drawable.pororo_sticker_flowerpety,
    		   R.drawable.pororo_sticker_flowerrupy,
    		   R.drawable.pororo_sticker_flyharry,
    		   R.drawable.pororo_sticker_helloeddy,
    		   R.drawable.pororo_sticker_hellopobi,
    		   R.drawable.pororo_sticker_krong,
    		   R.drawable.pororo_sticker_krongfriend,
    		   R.drawable.pororo_sticker_musicpetty,
    		   R.drawable.pororo_sticker_pororofriend,
    		   R.drawable.pororo_sticker_present,
    		   R.drawable.pororo_sticker_presentpororo,
    		   R.drawable.pororo_sticker_rodi,
    		   R.drawable.pororo_sticker_rotatepipi,
    		   R.drawable.pororo_sticker_rotatepopo,
    		   R.drawable.pororo_sticker_santapororo,
    		   R.drawable.pororo_sticker_shakepobi,
    		   R.drawable.pororo_sticker_soccerharry,
    		   R.drawable.pororo_sticker_spin,
    		   R.drawable.pororo_sticker_starrupy,
    		   R.drawable.pororo_sticker_toto,
    		   R.drawable.pororo_sticker_winkeddy,
    		   R.drawable.pororo_sticker_pororotrio };
    	
    private RelativeLayout parentView;
    private ImageView frameImageView;
    private ImageView stickerImageView;
    /**
     * Root of the inflated sticker layout, whose child is stickerImageView. This view is what
     * setStickerType shows and hides.
     */
    private View stickerView;
    /**
     * Border that follows the sticker in edit mode. It stays null in the other modes, which makes
     * updateGuide do nothing there.
     */
    private View mStickerborder;
    private Activity mActivity;
    
    private int type_sticker;
    private int type_frame;
    
    /**
     * Preview size divided by screen size. It maps full-screen pixels down into the preview.
     */
    private float ratioReductionWidth = 1;
    private float ratioReductionHeight = 1;
    
    /**
     * Screen size divided by preview size, the inverse of the reduction ratios. saveData uses it
     * to store preview geometry at full-screen scale.
     */
    private float ratioExpansionWidth = 1;
    private float ratioExpansionHeight = 1;
    
    private int mode = MODE_SCREEN;
    
    public PororoScreen(Activity activity, int imageW, int imageH, int mode) {
    	this.mode = mode;
    	mActivity = activity;
    	parentView = (RelativeLayout)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pororo_screen, null);
    	frameImageView = (ImageView)parentView.findViewById(R.id.frame);
    	// Only the edit layout carries the border view. The other modes use a plain sticker
    	// layout.
    	if (mode == MODE_EDIT_STICKER) {
        	stickerView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pororo_sticker_editmode, null);
        	mStickerborder = stickerView.findViewById(R.id.stickerborder);
    	} else {
        	stickerView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pororo_sticker, null);    		
    	}
    	stickerImageView = (ImageView)stickerView.findViewById(R.id.sticker);
    	
    	parentView.addView(stickerView);
    	
    	// Both the sticker and the parent get the listener, but ACTION_DOWN starts a drag only
    	// when it lands on the sticker. A pinch can still begin anywhere on the parent.
    	if (mode == MODE_EDIT_STICKER) {
        	stickerImageView.setOnTouchListener(mOnTouchListener);
        	
        	parentView.setOnTouchListener(mOnTouchListener);    		
    	}
    	
    	
    	// Both layers stay hidden until setFrameType or setStickerType is called with a
    	// non-negative index.
    	frameImageView.setVisibility(View.INVISIBLE);
    	stickerView.setVisibility(View.INVISIBLE);

    	
        DisplayMetrics   displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Rect rectgle= new Rect();
        Window window= activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        
        // scale factors between the preview image size and the full screen size
        ratioReductionWidth = (float)imageW/(float)(displayMetrics.widthPixels);
        // Example: a 540×960 preview on a 1080×1920 display gives 0.5 for both reduction ratios
        // and 2.0 for both expansion ratios.
        ratioReductionHeight = (float)imageH/(float)(displayMetrics.heightPixels);
        
        ratioExpansionWidth = (float)(displayMetrics.widthPixels)/(float)imageW;
        ratioExpansionHeight = (float)(displayMetrics.heightPixels)/(float)imageH;

    }
    
    public void setFrameType(int type) {
    	if (frameImageView != null) {
    		// Any negative index hides the frame and leaves type_frame unchanged.
    		if (type > -1) {
    			type_frame = type;
    			frameImageView.setImageResource(mResIdFrame[type]);
    			frameImageView.setVisibility(View.VISIBLE);
    		}
    		else {
    			frameImageView.setVisibility(View.INVISIBLE);
    		}
    	}
    }
    
    public void setStickerType(int type) {
    	if (stickerImageView != null) {
    		
    		if (type > -1) {
    			type_sticker = type;
    			// The drawable is set as the background and then cast to AnimationDrawable, so the
    			// resource must be an animation list. Otherwise the cast throws
    			// ClassCastException.
    			stickerImageView.setBackgroundResource(mResIdSticker[type]);
        		AnimationDrawable frameAnimation = (AnimationDrawable)stickerImageView.getBackground();
        		frameAnimation.start();
        		
    			stickerView.setVisibility(View.VISIBLE);
    			
    			// The view has only just been made visible. Posting defers initStickerParam to a
    			// later turn of the UI message queue, so getWidth and getHeight can return
    			// laid-out sizes.
    			stickerImageView.post(new Runnable() {

    				@Override
    				public void run() {
    					initStickerParam();
    				}
    			});
    		} else {
    			stickerView.setVisibility(View.INVISIBLE);
    		}
    	}
    }
    
    @Override
    public View getView() {
        return parentView;
    }
    
    @Override
    public void onCreate() {

    }
    @Override
    public void onResume() {
    	
    }
    
    @Override
    public void onPause() {
    	
    }
    
    @Override
    public void onDestroy() {
    	mActivity = null;
    }

    /**
     * Sets the sticker's layout size and margins from one of two sources. Edit-sticker mode scales
     * the drawn size down to preview scale. The other modes read the stored full-screen geometry.
     */
    private void initStickerParam() {
		FrameLayout.LayoutParams tparams = (FrameLayout.LayoutParams)stickerImageView.getLayoutParams();
		if (mode == MODE_EDIT_STICKER) {
			// Example: a 300 px wide drawn sticker at a reduction ratio of 0.5 becomes 150 px in
			// the preview.
			tparams.width = (int)(stickerImageView.getWidth()*ratioReductionWidth);
			tparams.height = (int)(stickerImageView.getHeight()*ratioReductionHeight);
			
			updateGuide(tparams);
		} else {
			
	    	SharedPreferences pref = DataManager.getSharedPreferences(mActivity,
	                PORORO_SHAREDPREFERENCES);
	    	
	    	// The -1 defaults apply when nothing has been saved. In MODE_SCREEN a width or height
	    	// of -1 equals LayoutParams.MATCH_PARENT, and in MODE_EDIT_FRAME it truncates to 0.
	    	int width = pref.getInt(PORORO_STICKER_WIDTH, -1);
	    	int height = pref.getInt(PORORO_STICKER_HEIGHT, -1);
	    	int x = pref.getInt(PORORO_STICKER_X, -1);
	    	int y = pref.getInt(PORORO_STICKER_Y, -1);
	    					
			if (mode == MODE_EDIT_FRAME) {
				// Example: a saved x of 400 at a ratio of 0.5 gives a 200 px left margin in the
				// preview.
				tparams.width = (int)((float)width*ratioReductionWidth);
				tparams.height = (int)((float)height*ratioReductionHeight);
				
				tparams.leftMargin = (int)((float)x*ratioReductionWidth);
				tparams.topMargin = (int)((float)y*ratioReductionHeight);
			} else {
				tparams.width = width;
				tparams.height = height;
				tparams.leftMargin = x;
				tparams.topMargin = y;
			}
		}
		
		stickerImageView.setLayoutParams(tparams);
    }
    
    
    /**
     * Handles drag and pinch for the sticker. Its own mode field tracks the gesture state and
     * shadows the outer screen mode.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
    	
    	private final int NONE = 0;
    	private final int DRAG = 1;
    	private final int ZOOM = 2;
    	
    	private float oldDist = 1f;
    	private float newDist = 1f;
    	
    	private float pressX = 0;
    	private float pressY = 0;
   
    	private int mode = NONE;
    
    	//두 손가락 사이의 거리 구함
    	private float spacing(MotionEvent event) {
    		float x = event.getX(0) - event.getX(1);
    		float y = event.getY(0) - event.getY(1);
    	 
    		return FloatMath.sqrt(x * x + y * y);
    	}
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            
            //첫 번째 손가락이 눌러졌다면
            case MotionEvent.ACTION_DOWN:
            	// Coordinates are relative to the touched view. Because the sticker moves with the
            	// finger, the offset from this press point on each move is the distance still to
            	// travel.
            	if (v.equals(stickerImageView)) {
            		mode = DRAG;
            		pressX = event.getX();
            		pressY = event.getY();
            	}
                break;
            
            //손가락이 떨어졌다면
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            // Lifting either finger of a pinch ends the gesture. A drag does not resume until a
            // new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            	mode = NONE;
            	break;
            	
            //두 번째 손가락이 눌러졌다면
            case MotionEvent.ACTION_POINTER_DOWN:
            	mode = ZOOM;
            	// Both distances start equal, so the first move of a pinch resizes only by the
            	// change from this moment.
            	newDist = spacing(event);
            	oldDist = spacing(event);
             break;
            case MotionEvent.ACTION_MOVE:
            	if (mode == DRAG) {
            		moveSticker(
            				event.getX() - pressX,
            				event.getY() - pressY);
            	} 
            	else if (mode == ZOOM) {
            		// oldDist is updated after each resize, so every move applies only the change
            		// in finger spacing since the previous move.
            		newDist = spacing(event);
            		
            		resizeSticker(newDist-oldDist);            		
            		oldDist = newDist;
            	}
            break;
            }
        // The listener consumes every event, so the views keep receiving the MOVE and UP events
        // that follow a DOWN.
        return true;
        }
    };

	/**
	 * Grows or shrinks width and height by the same pixel amount, so the aspect ratio is not
	 * preserved. Each margin moves by half that amount to keep the centre fixed.
	 */
	private void resizeSticker(float size) {
		FrameLayout.LayoutParams tparams = (FrameLayout.LayoutParams)stickerImageView.getLayoutParams();
		
		// Only the width is checked. A change that would leave the width at 50 px or below is
		// ignored. Example: width 100 with size 20 becomes 120, and both margins drop by 10.
		if ((tparams.width+size) > 50) {
			// Compound assignment to an int truncates the float, so changes smaller than one pixel
			// are lost.
			tparams.width += size;
			tparams.height += size;
			tparams.leftMargin -= (size/2);
			tparams.topMargin -= (size/2);
			
			updateGuide(tparams);
			stickerImageView.setLayoutParams(tparams);
		}
	}
	
	private void moveSticker(float x, float y) {
		FrameLayout.LayoutParams tparams = (FrameLayout.LayoutParams)stickerImageView.getLayoutParams();
		
		// The float offsets are truncated toward zero when added. A 0.7 px move therefore changes
		// nothing.
		tparams.leftMargin += x;
		tparams.topMargin += y;
		
		updateGuide(tparams);
		stickerImageView.setLayoutParams(tparams);
	}
	
	/**
	 * Copies the sticker's size and margins onto the border, so the border outlines the sticker.
	 */
	private void updateGuide(FrameLayout.LayoutParams tparams) {
		if (mStickerborder != null) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mStickerborder.getLayoutParams();
		
		params.width = tparams.width;
		params.height = tparams.height;
		params.leftMargin = tparams.leftMargin;
		params.topMargin = tparams.topMargin;
		
		mStickerborder.setLayoutParams(params);
		}
	}
	
	/**
	 * In edit-sticker mode this saves the sticker index and its geometry scaled up to full screen.
	 * The other modes save only the frame index. commit writes synchronously.
	 */
	public void saveData() {
		SharedPreferences.Editor ed =  DataManager.getSharedPreferences(mActivity,
                PORORO_SHAREDPREFERENCES).edit();
    	if (mode == MODE_EDIT_STICKER) {
    		ed.putInt(PORORO_TYPE_STICKER, type_sticker);
    		
    		FrameLayout.LayoutParams tparams = (FrameLayout.LayoutParams)stickerImageView.getLayoutParams();
    		
    		// Example: a 150 px preview width at an expansion ratio of 2.0 is stored as 300, and
    		// initStickerParam reads that value back.
    		ed.putInt(PORORO_STICKER_WIDTH, (int)(tparams.width*ratioExpansionWidth));
    		ed.putInt(PORORO_STICKER_HEIGHT, (int)(tparams.height*ratioExpansionHeight));
    		ed.putInt(PORORO_STICKER_X, (int)(tparams.leftMargin*ratioExpansionWidth));
    		ed.putInt(PORORO_STICKER_Y, (int)(tparams.topMargin*ratioExpansionHeight));
    	} else {
    		ed.putInt(PORORO_TYPE_FRAME, type_frame);
    	}
		ed.commit();
	}
	
}
