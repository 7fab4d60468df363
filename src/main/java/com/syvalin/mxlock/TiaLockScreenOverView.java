/*
 * Builds the lock-screen overlay: a slide-up shortcut menu, a column of notification items and an
 * optional pattern or PIN security view, all placed in the inflated layout's main_layout. The
 * constructor inflates the layout and reads the security settings, while sizing is posted to
 * setLayout so that it runs with measured heights; setLayout also checks for notifications. When
 * security is enabled, menu shortcuts and notification apply buttons first open the security view
 * and remember the pending action in clickMenu or noti_click; the match callback then runs that
 * action. The host hears unlocks and key events through onOverViewListener, and show and dismiss
 * add and remove a zero-size dialog that catches key events.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.copier_lib.util.AnimationHelper;
import com.ralbetro.tialock.util.DisplayHelper;
import com.ralbetro.tialock.util.Utilities;

public class TiaLockScreenOverView {
	
	/**
	 * Callbacks to the host. In this class onUnLock fires after an unlock or a finished action,
	 * stopSmaxView and resumeSmaxView fire when the security view starts sliding in or out, and
	 * onDispatchKeyEvent gets every key that reaches the home-key dialog.
	 */
	interface onOverViewListener {
		void onPanelState(boolean isOpen);
		void onUnLock();
		void onThemeChange();
		void stopSmaxView();
		void resumeSmaxView();
		boolean onDispatchKeyEvent (android.view.KeyEvent event);
	}
	
	private BaseSecurityView mSecurityView = null;
	private Context mContext;
	private View mView;
	/**
	 * Null until the first setMenuOpen call, so that first call always applies. The != test
	 * compares Boolean references and works because autoboxed true and false are the cached
	 * Boolean.TRUE and Boolean.FALSE.
	 */
	private Boolean mMenuState = null;
	private RelativeLayout mMenuBackground;
	private LinearLayout mNotiView;
	private onOverViewListener mOverViewListener;

	/**
	 * Read from preferences in the constructor. Tapping menu_close turns it off and saves false,
	 * so the menu stays hidden on later screens too.
	 */
	private boolean enable_lockmenu = true;

	/**
	 * Current topMargin of the menu panel in pixels. open and close are the bounds set in
	 * setLayout, and open is the smaller value, which places the panel higher on the screen.
	 */
	int currentPostion;
	int open;
	int close;
	ImageButton menu_close;

	// NOTIFICATION
	private final String noti_tag_photo = "noti_tag_photo";
	private final String noti_tag_newtheme = "noti_tag_newtheme";
	private final String noti_tag_newapp = "noti_tag_newapp";

	/**
	 * Both listeners read the tag string that noti_pop put on the button, which is the same tag
	 * used to find and remove the item.
	 */
	private View.OnClickListener mNotiApplyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onNotiClickApply( (String)v.getTag());
		}
	};
	
	private View.OnClickListener mNotiCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onNotiClickCancel( (String)v.getTag());
		}
	};
	
	/**
	 * Each check can add at most one item, so the column holds at most one photo, one theme and
	 * one app-update notice.
	 */
	private void noti_check()
	{
		noti_photo();
		noti_newtheme();
		noti_newapp();
	}
	
	/**
	 * Pops only while this app's own package is the selected theme package and the theme
	 * preferences report zero images.
	 */
	private void noti_photo()
	{
		if ( MxLockManager.getSelectPackage(mContext).equals("com.syvalin.mxlock") ){
			int count 
				= DataManager.getPreferenceValue(DataManager.getThemeSharedPreferences(mContext), "image_count", 0); 
			if ( count == 0 )
			{
				noti_pop(noti_tag_photo, R.string.teemo_lockscreen_noti_photo);
			}
		}
	}

	private final String SKIP_EXISTS_NEWTHEME = "skip_new_theme";
	private SharedPreferences mSharedPreferences;
	/**
	 * new_theme_exists holds a nonzero version of an available theme. With no skip value stored
	 * yet, that version is recorded as skipped and nothing shows. Otherwise the notice shows only
	 * for a newer version: with exists=5 and skip=0, skip becomes 5 and nothing pops; a later
	 * exists=6 beats 5 and pops.
	 */
	private void noti_newtheme()
	{
		int ret = 0;
		ret = DataManager.getPreferenceValue(mSharedPreferences, "new_theme_exists", ret);
		if( ret != 0 )
		{
			int skipver = 0;
			skipver = DataManager.getPreferenceValue(mSharedPreferences, SKIP_EXISTS_NEWTHEME, skipver);
			if( skipver == 0 )
				not_skip(noti_tag_newtheme);
			else
			{
				if( ret > skipver )
					noti_pop(noti_tag_newtheme, R.string.teemo_lockscreen_noti_newtheme);
			}
		}
	}

	public static final String SKIP_APPUPDATE = "skip_appupdate";
	/**
	 * ver_code is the advertised app version. If the installed version already reaches it, the
	 * installed version is saved as the skip value. Otherwise the theme rules apply: ver=12,
	 * installed 10, skip 11 pops the notice; with skip 0, skip becomes 12 and nothing pops.
	 */
	private void noti_newapp()
	{
		int ver = DataManager.getPreferenceValue(mSharedPreferences, "ver_code", 0);
		if( ver != 0 )
		{
			int now = Utilities.getVersionCode((Activity)mContext);
			if( now >= ver )
			{
				DataManager.setPreferenceValue(mSharedPreferences, SKIP_APPUPDATE, now);
			}
			else
			{
				int skipver = 0;
				skipver = DataManager.getPreferenceValue(mSharedPreferences, SKIP_APPUPDATE, skipver);
				if( skipver == 0 )
					not_skip(noti_tag_newapp);
				else
				{
					if( ver > skipver )
						noti_pop(noti_tag_newapp, R.string.teemo_lockscreen_noti_newapp);
				}
			}
		}
	}

	/**
	 * Tag of a notification whose action waits for a successful security match; onResult clears it
	 * after running noti_action.
	 */
	private String noti_click = null;
	/**
	 * With security on, the tag is kept, the security view opens, and the action runs only after a
	 * successful match; the notification item is removed either way.
	 */
	private void onNotiClickApply(String tag)
	{
		if ( isSecurityEnabled )
		{
			noti_click = tag;
			FSComUnLockEvent();
		}
		else 
		{
			noti_action(tag);
		}
		noti_remove(tag);
	}

	/**
	 * Runs the action for the tag, marks that version as skipped and then reports an unlock. A
	 * photo tag changes no skip value.
	 */
	private void noti_action(String tag)
	{
		if ( tag.equals(noti_tag_photo) )
		{
			DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(mContext), "mx_list_background_update", "1"); // 무조건 업데이트
			Intent intent = new Intent(mContext, ImageBucketList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		else if ( tag.equals(noti_tag_newtheme) )
		{
			// Set before the launch so the theme list can read it. An existing tab activity that
			// is the task root is finished, and the tab activity is then started again with
			// ACTION_THEME_CHANGE.
			ThemeGridList.STARTMODE_MOREPAGE = true;
			if ( MxLockMainTabActivity.getTabActivity() != null && MxLockMainTabActivity.getTabActivity().isTaskRoot() ){
				MxLockMainTabActivity.getTabActivity().finish();
			}
			Intent intent = new Intent();
			intent.setClass(mContext, MxLockMainTabActivity.class);
			intent.setAction(MxLockMainTabActivity.ACTION_THEME_CHANGE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		else if ( tag.equals(noti_tag_newapp) )
		{
			Utilities.goMarketTiaLock(mContext);
		}
		not_skip(tag);
		callUnlock();
	}

	/**
	 * Copies the currently advertised version into the matching skip key, so noti_newtheme and
	 * noti_newapp stay silent until a higher version appears.
	 */
	private void not_skip(String tag)
	{
		if( tag.equals(noti_tag_newtheme) )
		{
			// new theme
			int skipver = DataManager.getPreferenceValue(mSharedPreferences, "new_theme_exists", 0);
			DataManager.setPreferenceValue(mSharedPreferences, SKIP_EXISTS_NEWTHEME, skipver);
		}
		else if( tag.equals(noti_tag_newapp) )
		{
			// new app
			int skipver = DataManager.getPreferenceValue(mSharedPreferences, "ver_code", 0);
			DataManager.setPreferenceValue(mSharedPreferences, SKIP_APPUPDATE, skipver);
		}
	}
	
	/**
	 * Dismissing also records the skip, so the same version is not offered again.
	 */
	private void onNotiClickCancel(String tag)
	{
		noti_remove(tag);
		not_skip(tag);
	}

	/**
	 * Start offset in milliseconds for the next item's fade-in. Each pop adds 200, so three items
	 * start at 1500, 1700 and 1900 ms and appear in sequence.
	 */
	private long noti_ani_delay = 1500;
	
	/**
	 * The item root, its apply button and its cancel button all carry the tag. The listeners use
	 * it to choose the action, and noti_remove uses it to find the row.
	 */
	private void noti_pop(String tag, int resID)
	{
		View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.teemo_lockscreen_noti_item, null);
		
		view.setTag(tag);
		
		Button apply = (Button) view.findViewById(R.id.apply_btn);
		ImageButton cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
		
		if (apply != null) {
			apply.setOnClickListener(mNotiApplyOnClickListener);
			apply.setText(resID);
			apply.setTag(tag);
		}
		
		if (cancel != null) {
			cancel.setOnClickListener(mNotiCancelOnClickListener);
			cancel.setTag(tag);
		}
		
		mNotiView.addView(view,  new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		
		// The fade-in runs only above API level 10. On older levels the item appears at once.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1  )
		{
			Animation animation;
			animation = AnimationUtils.loadAnimation(mContext, R.anim.lockscreen_noti_item_fadein);
			animation.setStartOffset(noti_ani_delay); noti_ani_delay+=200;
			view.startAnimation(animation);
		}
	}
	
	/**
	 * findViewWithTag searches the column and returns the first match, or null once the item is
	 * already gone, which makes a second removal do nothing.
	 */
	private void noti_remove(String tag)
	{
		View view = mNotiView.findViewWithTag(tag);
		
		if( view != null )
		{
			view.setVisibility(View.GONE);
			mNotiView.removeView(view);
		}
	}

	/**
	 * Inflation and the security setup happen here, but sizing waits for the posted setLayout,
	 * because view heights are zero before the first layout pass. mSharedPreferences is assigned
	 * last, and the notification checks that read it run only from that posted call.
	 */
	public TiaLockScreenOverView(Context context) {
		mContext =  context;

		enable_lockmenu = DataManager.getPreferenceValueBoolean(DataManager.getSharedPreferences(mContext.getApplicationContext())
				, "enable_lockmenu", true);
		
		mView = ((LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE))
			.inflate (R.layout.teemo_lockscreen_menu, null);
		 
		mView.post(new Runnable() {
            public void run() {
            	
            	setLayout();
            }
        });
		
		// pattern
		isSecurityEnabled = MxLockManager.getCustomSecurityEnable(context);
		// The stored status is used as an ordinal of SECURITY_STATE. Only PATTERN and PINCODE
		// create a security view and its mismatch toast. NULL leaves both null, and
		// FSComUnLockEvent then does nothing.
		mSecurityState = SECURITY_STATE.values()[MxLockManager.getCustomSecurityStatus(mContext)];
		if (isSecurityEnabled) {
			if (mSecurityState == SECURITY_STATE.PATTERN) {
				mSecurityView = new TeemoBasePatternView(context);
				wrongToast = Toast.makeText(context, R.string.pattern_notmatching, Toast.LENGTH_SHORT);
			} else if (mSecurityState == SECURITY_STATE.PINCODE) {
				mSecurityView = new TeemoBasePINCodeView(context);
				wrongToast = Toast.makeText(context, R.string.pincode_notmatching, Toast.LENGTH_SHORT);
			}
		}
	       
	       // teemo noti
        RelativeLayout main_layout = (RelativeLayout) mView.findViewById(R.id.main_layout);
		
		// The notification column is added before the security view. The later child draws on top,
		// so the security view covers the notifications when shown.
		mNotiView = new LinearLayout(context);
		mNotiView.setGravity(Gravity.CENTER);
		mNotiView.setOrientation(android.widget.LinearLayout.VERTICAL);
		
		main_layout.addView(mNotiView,  new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));
		
		if( mSecurityView != null ) {
			main_layout.addView(mSecurityView,  new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			));
			mSecurityView.setVisibility(View.GONE);
			mSecurityView.setOnSecurityListener(mResultListener);
			mSecurityView.setBackgroundResource(R.color.overview_background);
			// The slide animations are created only when a security view exists, and
			// setSecurityViewAnimation touches them only when mSecurityView is not null.
			makeSecurityAnimation();
		}

		mSharedPreferences = DataManager.getSharedPreferences(mContext);
		
	}
	
	/**
	 * Computes the menu bounds from the usable screen height. Open shows the whole panel and
	 * closed leaves only the switch button visible: height 1200, panel 400 and button 80 give
	 * open=800 and close=1120.
	 */
	private void setLayout()
	{
		ImageButton switchBtn = (ImageButton)mView.findViewById(R.id.menu_btn);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		
		int height;
		
		if ( Utilities.getMetaDataIsFullScreen(mContext) )
			height = displayMetrics.heightPixels;
		else
			height = displayMetrics.heightPixels - DisplayHelper.getStatusBarHeight( (Activity)mContext );
        
	    mMenuBackground = (RelativeLayout)mView.findViewById(R.id.menu_background);
		open = height-mMenuBackground.getHeight();
		close = height-switchBtn.getHeight();
		
		// Because mMenuState is still null, this first call always moves the panel to the closed
		// position.
		setMenuOpen(false);
		
		if (enable_lockmenu == true)
		{
			switchBtn.setOnTouchListener(mOnTouchListener);

			ImageButton menu_call = (ImageButton)mView.findViewById(R.id.menu_call);
			ImageButton menu_sms = (ImageButton)mView.findViewById(R.id.menu_sms);
			ImageButton menu_theme = (ImageButton)mView.findViewById(R.id.menu_theme);
			ImageButton menu_camera = (ImageButton)mView.findViewById(R.id.menu_camera);
			ImageButton menu_setting = (ImageButton)mView.findViewById(R.id.menu_setting);
			menu_close = (ImageButton)mMenuBackground.findViewById(R.id.menu_close);

			menu_call.setOnClickListener(mOnClickListener);
			menu_sms.setOnClickListener(mOnClickListener);
			menu_theme.setOnClickListener(mOnClickListener);
			menu_camera.setOnClickListener(mOnClickListener);
			menu_setting.setOnClickListener(mOnClickListener);

			menu_close.setOnClickListener(mOnClickListener);
			menu_close.setVisibility(View.INVISIBLE);
			// MENU MODE
			mMenuBackground.setVisibility(View.VISIBLE);
		}
		else
		{
			mMenuBackground.setVisibility(View.INVISIBLE);
		}

		// Runs after the layout pass, once mNotiView is attached and mSharedPreferences is set.
		noti_check();
	}

	private int clickMenu = -1;

	/**
	 * menu_close closes the panel and, if the menu was enabled, disables it for good. With
	 * security on, any other id is first stored in clickMenu and the security view opens. After a
	 * match, onResult calls this method again while clickMenu still holds the id, so the check
	 * lets the intent run, and then the host is told to unlock.
	 */
	private void onClickMenuBtn(int id)
	{
		if (R.id.menu_close== id)
		{
			setMenuOpen(false);
			
			if( enable_lockmenu == true )
			{
				Toast.makeText(mContext, R.string.lockscreen_menu_off_msg, Toast.LENGTH_LONG).show();
				
				DataManager.setPreferenceValueBoolean(DataManager.getSharedPreferences(mContext.getApplicationContext())
													, "enable_lockmenu", false);
				enable_lockmenu = false;
				mMenuBackground.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if (clickMenu == -1 && isSecurityEnabled)
			{
				callUnlock( id );
				return;
			}
			
			Intent intent = new Intent();
			switch (id) {
				case R.id.menu_call: {
					intent.setAction(Intent.ACTION_DIAL);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					break;
				}
				case R.id.menu_sms: {
					intent.setAction(Intent.ACTION_VIEW);
					intent.setType("vnd.android-dir/mms-sms");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					break;
				}
				case R.id.menu_theme: {
					intent.setClass(mContext, MxLockMainTabActivity.class);
					intent.setAction(MxLockMainTabActivity.ACTION_THEME_CHANGE);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					break;
				}
				case R.id.menu_camera: {
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					break;
				}
				case R.id.menu_setting: {
					intent.setClass(mContext, MxLockMainTabActivity.class);
					intent.setAction(MxLockMainTabActivity.ACTION_THEME_SETTING);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					break;
				}
			}
			callUnlock();
		}
	}
	
	/**
	 * Keeps the requested menu id until the security result arrives; closing the security view
	 * resets it to -1.
	 */
	private void callUnlock(int id) {
		clickMenu = id;
		FSComUnLockEvent();
	}
	
	private void callUnlock() {
		if (mOverViewListener != null)
			mOverViewListener.onUnLock();
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			onClickMenuBtn(v.getId());
		}
	};
	  
	/**
	 * DOWN darkens a closed panel, MOVE drags the panel, and UP, CANCEL or OUTSIDE flips the open
	 * state whatever the drag distance was. isPress makes the release count only once per press.
	 * Returning false leaves the event unconsumed.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
	    private Boolean isPress = false;
	    public boolean onTouch(View v, MotionEvent event) {
	    	
	    	if( mContext != null )
	    	{
	    		
	    	
			    switch( event.getAction() ){
			        case MotionEvent.ACTION_DOWN:          
			        	if (false == isPress) {
				            isPress = true;
				            if (!isMenuOpen()) {
				            	setMenuBackground(true);
				            }
			        	}
		                break;
			              
			        case MotionEvent.ACTION_MOVE:
			            if (isPress == true) {
							float nowY = event.getY();
			            	setMoveMenuPostion(nowY);
			            }
			            break;
			              
			        case MotionEvent.ACTION_OUTSIDE:
			        case MotionEvent.ACTION_CANCEL:
			        case MotionEvent.ACTION_UP:
			            if (isPress == true) {
			            	isPress = false;
			            	setMenuOpen(isMenuOpen() ? false : true);
			            }
						break;
			        default: break;
			    }
	    	
	    	}
	        return false;
	    }
	};
	  
	public void setMenuBackground(Boolean isOpen) {
		if (isOpen) {
			mMenuBackground.setBackgroundResource(R.color.overview_background);
		} else {
			mMenuBackground.setBackgroundResource(android.R.color.transparent);
			if (menu_close != null)
				menu_close.setVisibility(View.INVISIBLE);
		}
	}
	  
	/**
	 * event.getY() is relative to the touched button, so a finger below the button's top edge
	 * moves the panel down by that many pixels from its current margin.
	 */
	public void setMoveMenuPostion(float addY){
		setMenuPostion(currentPostion  + Math.round(addY));
	}
	  
	/**
	 * Clamps y into [open, close] before setting the margin. With open=800 and close=1120, 700
	 * becomes 800 and 1300 becomes 1120.
	 */
	public void setMenuPostion(int y) {
		if( y < open ) {
			y = open;
		} else if( y > close ) {
			y = close;
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMenuBackground.getLayoutParams();
		params.topMargin = y;
		currentPostion = y;

		mMenuBackground.setLayoutParams(params);
	}
	  
	/**
	 * Acts only when the state changes. Opening shows the close button and moves the panel to
	 * open; closing moves it to close, and setMenuBackground hides the button.
	 */
	public void setMenuOpen(Boolean isOpen) {
		if( mMenuState != isOpen ){
			mMenuState = isOpen;
			
			setMenuBackground(isOpen);
			
			if( isOpen ){
				if (menu_close != null)
					menu_close.setVisibility(View.VISIBLE);
				setMenuPostion(open);
			} else {
				setMenuPostion(close);
			}
		}
	}
	  
	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	  
	public Boolean isMenuOpen (){
		return mMenuState;
	}
	 
	/**
	 * Removes the key-catching dialog and stops a pending creation from running.
	 */
	public void dismiss() {
		homeKeyunLock();
	}

	/**
	 * Closes the security view and the menu if they are open. The null check is needed because
	 * isMenuOpen returns null until setLayout has run.
	 */
	public void onBackPressed()
	{
		if( isSecurityOpen )
		{
			setSecurityViewAnimation(false);
		}
    	if( isMenuOpen() != null )
    	{
    		if( isMenuOpen() ) {
	    		setMenuOpen(false);
    		}
    	}
	}
	
	/**
	 * Schedules the key-catching dialog about 100 ms later through mRunnable.
	 */
	public void show() {
		homeKeyLock();
	}

	public void setOnOverViewListener(onOverViewListener overViewListener) {
		mOverViewListener = overViewListener;
	}
	
	public View getView() {
		return mView;
	}
	
	/**
	 * Slides the security view in only when security is enabled and a view exists. Otherwise the
	 * call has no effect, and any pending clickMenu or noti_click stays set.
	 */
	public void FSComUnLockEvent()
	{
		tLog.e( "FSComUnLockEvent isSecurityEnabled : " + isSecurityEnabled );
		if( isSecurityEnabled && mSecurityView != null )
		{
			setSecurityViewAnimation( true );
		}
	}
	
	enum SECURITY_STATE {
		NULL,
		PATTERN,
		PINCODE
	}
	
	private SECURITY_STATE mSecurityState;
	private Boolean isSecurityEnabled;
	/**
	 * On a match, the pending menu action runs first, else the pending notification action, else a
	 * plain unlock. All three run only when a host listener is set. A mismatch puts the view in
	 * its fail state and shows the mismatch toast. Input is ignored if the stored status has since
	 * become none.
	 */
	private BaseSecurityView.onSecurityListener mResultListener = new BaseSecurityView.onSecurityListener() {
		@Override
		public void onStart() {
		}
		
		@Override
		public void onResult(View view, String result) {
			if (MxLockManager.getCustomSecurityStatus(mContext) == MxLockManager.CUSTOM_SECURITY_NONE ) {
				return; // disable security.
			}
			
			if ( MxLockManager.getCustomSecurityStringValue(mContext).equals(result) ) {
				if ( mSecurityView != null )
					mSecurityView.resultMatchingSuccess();
				
				if ( mOverViewListener != null )
				{
					if ( clickMenu != -1 )
					{
						onClickMenuBtn(clickMenu);
						clickMenu = -1;
					}
					else if( noti_click != null )
					{
						noti_action(noti_click);
						noti_click = null;
					}
					else
					{
						mOverViewListener.onUnLock();
					}
				}

			} else {
				if( mSecurityView != null ) {
					mSecurityView.resultMatchingFail();
					
					if (wrongToast != null) {
						wrongToast.show();
					}
				}
			}
		}
	
		@Override
		public void onClose() {
			setSecurityViewAnimation(false);
		}

		@Override
		public void onChange()
		{
			
		}
	};
    
    private Boolean isSecurityOpen = false;	
    private Animation mAnimationOutSecurity = null;
    private Animation mAnimationInSecurity = null;

    private Toast wrongToast;
    
	/**
	 * Does nothing when the requested state equals the current one. Otherwise it closes the menu,
	 * cancels both animations so an unfinished slide cannot fire its listener later, and starts
	 * the new slide. Closing also drops any pending menu action.
	 */
	private void setSecurityViewAnimation(Boolean isOpen) {
		tLog.e("setSecurityViewAnimation isSecurityEnabled : " + isSecurityEnabled);
		if( isSecurityEnabled ) {
			if (mSecurityView == null) {
				tLog.e("mSecurityView is null");
			} else {
				tLog.e("setSecurityViewAnimation isSecurityOpen : " + isSecurityOpen + " // isOpen : " + isOpen);
				if( isSecurityOpen != isOpen ) {
					if( isMenuOpen() ) {
						setMenuOpen(false);
					}
					isSecurityOpen = isOpen;
					mSecurityView.clearAnimation();
					mAnimationInSecurity.cancel();
					mAnimationOutSecurity.cancel();
					
					if (isOpen) {
						if (mSecurityView.getVisibility() == View.GONE) {
							mSecurityView.setVisibility(View.VISIBLE);
						}
						mSecurityView.viewDrawClear();
						isSecurityOpen = true;
						mSecurityView.startAnimation(mAnimationInSecurity);
					} else {
						isSecurityOpen = false;
						mSecurityView.startAnimation(mAnimationOutSecurity);
						clickMenu = -1;
					}
				}
			}
		}
	}
	
	/**
	 * Built once, guarded by the null check. The slide-in start pauses the host's Smax view; the
	 * slide-out start resumes it, and the slide-out end sets the security view to GONE.
	 */
	private void makeSecurityAnimation() {
		if (mAnimationOutSecurity == null) {
			mAnimationInSecurity = AnimationHelper.inFromLeftAnimation(320);
			mAnimationInSecurity.setAnimationListener(new AnimationListener() {
				public void onAnimationEnd(Animation animation) {}
	     	 	public void onAnimationRepeat(Animation animation) {}
	     	 	public void onAnimationStart(Animation animation) {
	     	 		mOverViewListener.stopSmaxView();
	     }
			});
			mAnimationOutSecurity = AnimationHelper.outToLeftAnimation(320);
			mAnimationOutSecurity.setAnimationListener(new AnimationListener() {
	  		 	 	public void onAnimationEnd(Animation animation) {
	  		 	 		mSecurityView.setVisibility(View.GONE);
	  		 	 	}
	  		 	 	public void onAnimationRepeat(Animation animation) {}
	  		 	 	public void onAnimationStart(Animation animation) {
	  		 	 		mOverViewListener.resumeSmaxView();
	  		 	 	}
			});
		}
	}
	
	/**
	 * Returns the overlay to its first state: menu closed, security view hidden with no slide
	 * running, no pending menu action, and the key-catching dialog recreated. It does nothing
	 * before setLayout has found mMenuBackground.
	 */
	public void reset() {
		if (mMenuBackground != null) {
			
			if( isMenuOpen() ) {
				setMenuOpen(false);
			}
			
			if( mSecurityView != null ) {
				mSecurityView.clearAnimation();
				if (mSecurityView.getVisibility() == View.VISIBLE) {
					mSecurityView.setVisibility(View.GONE);
				}
				isSecurityOpen = false;
			}
			
			clickMenu = -1;
		
			homeKeyunLock();
			homeKeyLock();
		}
	}
	
	Handler hander = new Handler();
	private boolean isRunning = false;
	
	/**
	 * Creates the dialog only if show is still in effect and none exists. A dismiss inside the 100
	 * ms window clears isRunning, so the posted run does nothing. Exceptions while creating or
	 * showing the dialog are swallowed.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run()
		{
			if( isRunning && mHomeKeyLocker == null && mContext != null ) {
				try {
					mHomeKeyLocker = new HomeKeyLocker((Activity)mContext);
					mHomeKeyLocker.show();
				} catch (Exception e) {}
			}
		}
	};
	
	/**
	 * Several calls before the delay expires post several runnables, but the null check in
	 * mRunnable lets only the first one create a dialog.
	 */
	private void homeKeyLock() {
		isRunning = true;
		if( mHomeKeyLocker == null )
			hander.postDelayed(mRunnable, 100);
	}
	
	private void homeKeyunLock() {
		isRunning = false;
		if( mHomeKeyLocker != null ) {
			mHomeKeyLocker.dismiss();
			mHomeKeyLocker = null;
		}
	}
	
	private HomeKeyLocker mHomeKeyLocker;
	
	/**
	 * A transparent, zero-size dialog that the user cannot cancel, placed at the bottom of the
	 * screen and owned by the host activity, used only to receive key events.
	 */
	private class HomeKeyLocker extends AlertDialog {

		public HomeKeyLocker(Activity activity) {
			super(activity, R.style.OverlayDialog);
			setOwnerActivity(activity);
			setCancelable(false);
		}

		@Override
		protected final void onCreate(final Bundle bundle) {
			super.onCreate(bundle);
			
			FrameLayout framelayout = new FrameLayout(getContext());
			framelayout.setBackgroundColor(Color.TRANSPARENT);
			setContentView(framelayout);
			
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// A system-alert window type needs the app to hold the overlay permission. Zero size
			// and no dim keep it invisible.
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			params.dimAmount = 0.0f;
			params.width = 0;
			params.height = 0;
			params.gravity = Gravity.BOTTOM;
			getWindow().setAttributes(params);

			// FLAG_NOT_TOUCH_MODAL passes touches outside this empty window to the windows behind
			// it, and the other two flags let it show above the keyguard and dismiss it.
			getWindow().addFlags(
				(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
				| (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
				| (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
			);
		}
		
		/**
		 * Every key goes to the host listener. With no listener the key is consumed and dropped.
		 */
		public boolean dispatchKeyEvent (android.view.KeyEvent event)
		{
			return mOverViewListener != null ? mOverViewListener.onDispatchKeyEvent(event) : true;
		}

	}
	
}
