/*
 * Shows a full-size editing screen for one frame or sticker choice over the user's background
 * photo, and saves the result. onCreate reads which kind is being edited from the intent type and
 * restores the other kind's saved index, then defers init until the size-check view is laid out.
 * init sizes the two layers, builds PororoScreen in the foreground and the photo in the
 * background, and computes ratios between the preview and the full display. For frame indices of
 * 20 or more with a stored photo, dragging and pinching move and scale the photo, and
 * saveImageData converts its layout back to full-display pixels on apply.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.util.DisplayHelper;

public class PororoDetail extends Activity{

	private PororoScreen mPororoScreen;
	private ImageView mBackgroundImageView;
	private ViewGroup mForegroundView;
	private View sizechecker;
	/**
	 * Stays -1 until onCreate sets it; -1 is also the default when PORORO_SHAREDPREFERENCES holds
	 * no saved index.
	 */
	private int typeFrame = -1;
	private int typeSticker = -1;
	private int mode = PororoScreen.MODE_EDIT_FRAME;
	private TeemoDialog mTeemoDialog;
	/**
	 * Preview-to-display scale factors, 1.0 until init measures sizechecker; the expansion pair is
	 * the inverse of the reduction pair. Example: a 540x960 preview on a 1080x1920 display gives
	 * reduction 0.5 and expansion 2.0.
	 */
	private float ratioReductionWidth = 1.0f;
	private float ratioReductionHeight = 1.0f;
	private float ratioExpansionWidth = 1.0f;
	private float ratioExpansionHeight = 1.0f;
	/**
	 * Set only in init, when a frame index of 20 or more is edited and a photo exists; it decides
	 * whether saveImageData stores the photo's geometry.
	 */
	private boolean isImageEditMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pororo_detail);
		
		// The intent type picks what is edited: the tapped SELECT_INDEX (default 0) goes to that
		// kind, and the other kind keeps its last saved value, so PororoScreen shows both
		// together.
		if(getIntent().getType().equals("TYPE_FRAME")) {
			mode = PororoScreen.MODE_EDIT_FRAME;
			typeFrame = getIntent().getIntExtra("SELECT_INDEX", 0);
			typeSticker = DataManager.getSharedPreferences(this, "PORORO_SHAREDPREFERENCES").getInt("PORORO_TYPE_STICKER", -1);
		}else {
			mode = PororoScreen.MODE_EDIT_STICKER;
			typeFrame = DataManager.getSharedPreferences(this, "PORORO_SHAREDPREFERENCES").getInt("PORORO_TYPE_FRAME", -1);
			typeSticker = getIntent().getIntExtra("SELECT_INDEX", 0);
		}
		
		// The view sizes are known only after the first layout pass
		sizechecker = findViewById(R.id.sizecheck);
		// Every view built in init is null until this runnable runs, which is why the lifecycle
		// methods check mPororoScreen for null.
		sizechecker.post(new Runnable() {
			
			@Override
			public void run() {
				init();
			}
		});
	}
	
	private void init(){
		tLog.e("sizechecker : " +sizechecker.getWidth() + "x" +sizechecker.getHeight());
		
		mForegroundView = (ViewGroup) findViewById(R.id.foreground_view);
		ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_view);		

		// Both layers are forced to the measured size so the photo and the overlay line up pixel
		// for pixel.
		ViewGroup.LayoutParams paramsBackgroundView = backgroundView.getLayoutParams();
		paramsBackgroundView.width = sizechecker.getWidth();
		paramsBackgroundView.height = sizechecker.getHeight();
		backgroundView.setLayoutParams(paramsBackgroundView);		
		
		ViewGroup.LayoutParams paramsForegroundView = mForegroundView.getLayoutParams();
		paramsForegroundView.width = sizechecker.getWidth();
		paramsForegroundView.height = sizechecker.getHeight();
		mForegroundView.setLayoutParams(paramsForegroundView);
		
		mBackgroundImageView = new ImageView(this);
		mBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams paramsImageView = new LinearLayout.LayoutParams(sizechecker.getWidth(), sizechecker.getHeight());
		mBackgroundImageView.setLayoutParams(paramsImageView);
		
		// A nonzero image_count means a user photo was saved as livephoto0.jpg in the app's files
		// directory; otherwise the bundled default image is shown.
		int count  = DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(this), "image_count", 0);
		if(count > 0){
			mBackgroundImageView.setImageURI(
					Uri.parse(getFilesDir() + "/livephoto0.jpg") );
		}else{
			mBackgroundImageView.setImageResource(R.drawable.default_image);
		}
		
		backgroundView.addView(mBackgroundImageView);
		mPororoScreen = new PororoScreen(this, sizechecker.getWidth(), sizechecker.getHeight(), mode);
		mForegroundView.addView(mPororoScreen.getView());
		mPororoScreen.setFrameType(typeFrame);
		mPororoScreen.setStickerType(typeSticker);
		
		Button btn_ok = (Button) findViewById(R.id.apply_btn);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		btn_ok.setOnClickListener(mOnClickListener);
		btn_cancel.setOnClickListener(mOnClickListener);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ratioReductionWidth = (float) sizechecker.getWidth() / displayMetrics.widthPixels;
		ratioReductionHeight = (float) sizechecker.getHeight() / displayMetrics.heightPixels;
		ratioExpansionWidth = (float) displayMetrics.widthPixels / sizechecker.getWidth();
		ratioExpansionHeight = (float) displayMetrics.heightPixels / sizechecker.getHeight();
		
		// The activity's first onResume ran before this posted init, while mPororoScreen was still
		// null, so it is resumed here once by hand.
		if(mPororoScreen != null)mPororoScreen.onResume();
		
		// Frame mode enables photo editing only when a photo is stored; sticker mode instead
		// restores the saved photo geometry and shows the sticker guide.
		if(getIntent().getType().equals("TYPE_FRAME")){
			if(typeFrame >= 20 
					&& DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(this), "image_count", 0) != 0	){
				isImageEditMode = true;
				initBackGroundEdit();
			}
		}else{
			if(typeFrame >= 20){
				initBackGroundPosition();
			}
			stickerGuidePopup();
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onClickBtn(v);
		}
	};
	
	private void onClickBtn(View v){
		switch (v.getId()) {
		case R.id.apply_btn:
			saveAndEnd();
			break;

		case R.id.btn_cancel:
			onBackPressed();
			break;

		default:
			break;
		}
	}
	
	/**
	 * PororoScreen saves its own state first, then the photo geometry is stored, before returning
	 * to the preference list and closing.
	 */
	private void saveAndEnd(){
		
		mPororoScreen.saveData();
		saveImageData();
		Intent intent  = new Intent(getApplicationContext(), PororoPreferenceList.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}
	
	protected void onResume() {
		super.onResume();
		if(mPororoScreen != null)mPororoScreen.onResume();
	}
	
	protected void onPause() {
        super.onPause();
        if(mPororoScreen != null)mPororoScreen.onPause();
        
    }
	
	protected void onDestroy() {
		super.onDestroy();
		if(mPororoScreen != null)mPororoScreen.onDestroy();
		
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), PororoGridList.class);
		intent.setType(getIntent().getType());
		if(getIntent().getType().equals("TYPE_FRAME")){
			intent.putExtra("SELECT_INDEX", typeFrame);
		}else{
			intent.putExtra("SELECT_INDEX", typeSticker);
		}
		startActivity(intent);
		super.onBackPressed();
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private final String PORORO_EDIT_POPUP = "PORORO_EDIT_POPUP";
	private final String PORORO_EDIT_STICKER_POPUP = "PORORO_EDIT_POPUP";
	/**
	 * The guide dialog appears until its checkbox is ticked; the touch listener is attached either
	 * way. stickerGuidePopup reads and writes the same PORORO_EDIT_POPUP key, so ticking the box
	 * in either dialog hides both.
	 */
	private void initBackGroundEdit(){
			tLog.e("Touch setting." );
			boolean isIndicateInfo = DataManager.getPreferenceValueBoolean(
					DataManager.getSharedPreferences(this, "PORORO_SHAREDPREFERENCES"),
					PORORO_EDIT_POPUP, true);
			if(isIndicateInfo){
				mTeemoDialog = new TeemoDialog(this);
				mTeemoDialog.setTitle(R.string.pororo_image_edit_title);
				mTeemoDialog.setMessage(R.string.pororo_image_edit_msg);
				mTeemoDialog.setBodyLineHide();
				mTeemoDialog.getMessageTextView().setGravity(Gravity.CENTER);
				mTeemoDialog.setCheckBoxGravity(Gravity.CENTER);
				mTeemoDialog.setOnClickPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mTeemoDialog.getIsCheckedNotMore()){
							DataManager.setPreferenceValueBoolean(DataManager.getSharedPreferences(PororoDetail.this, "PORORO_SHAREDPREFERENCES"),
									PORORO_EDIT_POPUP, false);
						}
						mTeemoDialog.dismiss();
					}
				});
				mTeemoDialog.show();
				
			}
			mBackgroundImageView.setOnTouchListener(mOnTouchListener);
	};
	
	/**
	 * Its own mode field is separate from the activity's mode. One finger drags the photo, a
	 * second finger switches to pinch scaling, and the overlay is dimmed to 30 percent opacity
	 * while a gesture is active.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		private final int NONE = 0;
		private final int DRAG = 1;
		private final int ZOOM = 2;
		private float oldDist = 1f;
		private float newDist = 1f;
		private float pressX = 0, pressY = 0;
		private int mode = NONE;
        
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                pressX = event.getX();
                pressY = event.getY();
                foregroundTrans(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                newDist = spacing(event);
                // Both distances start at the current spacing, so the first move adds only the
                // real change.
                oldDist = spacing(event);
                foregroundTrans(true);
                break;
            // Lifting any finger ends the gesture; dragging does not resume until a new
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            	foregroundTrans(false);
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                	// pressX and pressY are not updated because touch coordinates are relative to
                	// the moving view: once the margins shift by the delta, a still finger reports
                	// the press point again and the delta falls back to zero.
                	moveImage(event.getX() - pressX, event.getY() - pressY);
                }
                else if (mode == ZOOM) {
                    // The growth is the change in finger spacing since the last move, in pixels,
                    // so spreading the fingers 20 pixels widens the photo by 20 pixels.
                    newDist = spacing(event);
                    resizeImage(newDist - oldDist);
                    oldDist = newDist;
                }
                break;
			}
			return true;
		}
        // Distance between the first two pointers; called only while a second pointer is down.
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        }
	};
	
	private void stickerGuidePopup(){
		boolean isIndicateInfo = DataManager.getPreferenceValueBoolean(
				DataManager.getSharedPreferences(this, "PORORO_SHAREDPREFERENCES"),
				PORORO_EDIT_POPUP, true);
		if(isIndicateInfo){
			
			mTeemoDialog = new TeemoDialog(this);
			mTeemoDialog.setTitle(R.string.pororo_sticker_edit_title);
			mTeemoDialog.setMessage(R.string.pororo_sticker_edit_msg);
			mTeemoDialog.setBodyLineHide();
			mTeemoDialog.getMessageTextView().setGravity(Gravity.CENTER);
			mTeemoDialog.setCheckBoxGravity(Gravity.CENTER);
			mTeemoDialog.setOnClickPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTeemoDialog.getIsCheckedNotMore()){
						DataManager.setPreferenceValueBoolean(DataManager.getSharedPreferences(PororoDetail.this, "PORORO_SHAREDPREFERENCES"),
								PORORO_EDIT_POPUP, false);
					}
					mTeemoDialog.dismiss();
				}
			});
			mTeemoDialog.show();	
	    }
	}

	/**
	 * Adds dist to the width, keeps the aspect ratio, and shifts the margins by half the growth so
	 * the photo scales about its centre; a change that would leave the width at 50 or less is
	 * ignored. Example: 400x600 with dist 20 becomes 420x630, leftMargin falls by 10 and topMargin
	 * by 15.
	 */
	private void resizeImage(float dist){
		FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)mBackgroundImageView.getLayoutParams());
        if (params.width + dist > 50) {
        	int width = params.width;
        	int height = params.height;
        	// The compound assignment truncates the float sum, so a dist of 20.7 adds 20.
        	params. width += dist;
        	params. height = (int)((float)height * params.width / width);
        	params.leftMargin -= ( params.width - width ) / 2;
        	params.topMargin -= ( params.height - height ) / 2;
        	mBackgroundImageView.setLayoutParams(params);
        }
    }

    /**
     * Shifts the photo by the drag delta; the margins have no bounds here.
     */
    private void moveImage(float x, float y){
    	FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)mBackgroundImageView.getLayoutParams());
    	params.leftMargin += x;
    	params.topMargin += y;
    	mBackgroundImageView.setLayoutParams(params);
    	
    }
    
    /**
     * Dims the frame and sticker overlay during a gesture so the photo under it stays visible.
     */
    private void foregroundTrans(boolean isOpacityLow){
    	DisplayHelper.setAlpha(mForegroundView, isOpacityLow?0.3F:1.0F);
    }
    
    /**
     * Photo geometry is scaled from preview pixels to full-display pixels before storing. Example:
     * with expansion 2.0, a 420-pixel-wide photo at leftMargin -10 is saved as width 840 and X
     * -20. Outside edit mode, PORORO_IMAGE_EDIT is cleared only for frame indices below 20; for 20
     * or more the stored geometry stays as it was.
     */
    private void saveImageData(){
    	SharedPreferences sp = DataManager.getSharedPreferences(this, "PORORO_SHAREDPREFERENCES");
    	SharedPreferences.Editor ed = sp.edit();
    	if(isImageEditMode){
    		ed.putBoolean("PORORO_IMAGE_EDIT", true);
        	FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)mBackgroundImageView.getLayoutParams());
        	ed.putInt("PORORO_IMAGE_WIDTH", (int)(params.width * ratioExpansionWidth));
        	ed.putInt("PORORO_IMAGE_HEIGHT", (int)(params.height * ratioExpansionHeight));
        	ed.putInt("PORORO_IMAGE_X", (int)(params.leftMargin * ratioExpansionWidth));
        	ed.putInt("PORORO_IMAGE_Y", (int)(params.topMargin * ratioExpansionHeight));
        	ed.commit();
        	
        	DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(this), "image_count", 1);
    	}else{
    		if(typeFrame < 20){
    			ed.putBoolean("PORORO_IMAGE_EDIT", false);
            	ed.commit();
            }
    	}
    	
    }
    
    /**
     * Reads the geometry stored by saveImageData and scales it down to preview pixels; a stored
     * width or height of 0 keeps the current size. Example: a saved width of 840 with reduction
     * 0.5 gives 420.
     */
    private void initBackGroundPosition(){
    	SharedPreferences sp = DataManager.getSharedPreferences(this, "PORORO_SHAREDPREFERENCES");
		if(sp.getBoolean("PORORO_IMAGE_EDIT", false)){
			FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)mBackgroundImageView.getLayoutParams());
			int width = sp.getInt("PORORO_IMAGE_WIDTH", 0);
			int height = sp.getInt("PORORO_IMAGE_HEIGHT", 0);
	    	params.width = (int) ( width > 0 ?  width * ratioReductionWidth : params.width);
	    	params.height = (int) ( height > 0 ? height * ratioReductionHeight : params.height);
	    	params.leftMargin = (int)(sp.getInt("PORORO_IMAGE_X", 0) * ratioReductionWidth);
	    	params.topMargin = (int)(sp.getInt("PORORO_IMAGE_Y", 0) * ratioReductionHeight);
			
		}
    }
}
