/*
 * Fills two ad slots on the main screen, and the device's country decides what goes in each. On a
 * Korean locale, slot 0 gets the media-core ad view from the tab activity and slot 1 gets a Cauly
 * native ad. On other locales, slot 0 gets Cauly and slot 1 gets an Applift portrait banner. In
 * each case the ad view or image takes the place of the slot's grid_item_image inside its
 * parentLayout. Applift data comes in through a listener registered on the tab activity, and Cauly
 * ads arrive through an asynchronous callback. enableApplift and enableEmcore record which sources
 * were started, so onResume, onPause and onDestroy only touch those sources.
 */
package com.ralbetro.tialock;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyNativeAdInfoBuilder;
import com.fsn.cauly.CaulyNativeAdView;
import com.fsn.cauly.CaulyNativeAdViewListener;
import com.syvalin.mxlock.MxLockMainTabActivity;
import com.syvalin.mxlock.R;
import com.syvalin.mxlock.tLog;
import com.ralbetro.copier_lib.util.NetworkCheck;
import com.ralbetro.tialock.util.AppliftHelperData;
import com.ralbetro.tialock.util.CaulyAdHelper;

import java.util.Locale;

public class TiaAdNative {
	/**
	 * Slot ids accepted by addSlot; addSlot ignores any other value, and clickSlot only acts on
	 * AD_SLOT1.
	 */
	public static final int AD_SLOT0 = 8;
	public static final int AD_SLOT1 = 9;
	private AppliftHelperData mAppliftHelperData;
	private CaulyNativeAdView mCaulyNativeAdView;
	private CaulyNativeAdViewListener mCaulyNativeAdViewListener;
	private Context mContext;

	private View viewSlot0;
	private View viewSlot1;
	/**
	 * 한국이면 TRUE 국외면 FALSE.
	 */
	private boolean isKorea = false; 
	/**
	 * 어플리프트 정상 여부.
	 */
	private boolean enableApplift = false; 
	/**
	 * 미디어 코어 정상 여부.
	 */
	private boolean enableEmcore = false; 
	private boolean isPause = false;
	/**
	 * Keeps only portrait banners and draws them into slot 1; null or non-portrait updates are
	 * logged and dropped, and the previously stored data stays.
	 */
	TiaLockMainEventListener mTiaLockMainEventListener = new TiaLockMainEventListener() {
		
		@Override
		public void onAppLiftUpdate(AppliftHelperData aAppliftHelperData) {
			if(aAppliftHelperData != null){
				tLog.e(aAppliftHelperData.isPortraitBanner + " " + aAppliftHelperData.status + " " + aAppliftHelperData.isSuccess + " " + aAppliftHelperData.isInstalled);
											
				if (aAppliftHelperData.isPortraitBanner == true) {
					mAppliftHelperData = aAppliftHelperData;
					updateApplift(viewSlot1);
					
				}
			}
		}
	};
	public TiaAdNative(Context context){
		mContext = context;
		// isKorea is fixed here from the configuration locale; a later locale change has no effect
		// on an existing instance.
		Locale systemLocale = mContext.getResources().getConfiguration().locale;
		if(systemLocale.getCountry().equals(Locale.KOREA.getCountry())){
			isKorea = true;
		}
		tLog.e("isKorea : " + isKorea + " // "+ systemLocale.getCountry());
	}
	/**
	 * 네트워크 체크
	 */
	public boolean IsNetworkAvailable() {
		boolean result;
		// The toast tells the user why a tap did nothing; clickSlot relies on this check.
		if (NetworkCheck.IsNetworkAvailable(mContext)) {
			result = true;
		} else {
			result = false;
			Toast.makeText(mContext,R.string.check_internet,Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	public void onResume(){
		isPause = false;
		// Sources are resumed only when online. Each flag is set only once its slot was filled, so
		// a source that was never started is left alone.
		if(NetworkCheck.IsNetworkAvailable(mContext)){
			if (enableApplift)
				MxLockMainTabActivity.getTabActivity().addEventListener(mTiaLockMainEventListener);
			if (enableEmcore)
				MxLockMainTabActivity.getTabActivity().startEcoreCP();
		}
	}
	public void onPause(){
		// Unlike onResume, this does not check the network, so the listener is removed and media
		// core stopped even when offline.
		isPause = true;
		if (enableApplift)
			MxLockMainTabActivity.getTabActivity().removeEventListener(mTiaLockMainEventListener);
		if (enableEmcore)
			MxLockMainTabActivity.getTabActivity().stoptEcoreCP();
	}
	public void onDestroy(){
		if (enableEmcore){
			MxLockMainTabActivity.getTabActivity().destroyEcoreCPImageView();
		}
		
		// With the slot references cleared, late Cauly or Applift callbacks reach updateCaulyView
		// or updateApplift with a null target and do nothing.
		viewSlot0 = null;
		viewSlot1 = null;
	}
	/**
	 * Stores the host view and fills it at once. Example: addSlot(AD_SLOT0, v) on a Korean locale
	 * calls startMcoreCP(v).
	 */
	public void addSlot(int slotId, View view){
		switch (slotId) {
			case AD_SLOT0:{
					this.viewSlot0 = view;
					updateSlot0();
				}
				break;
			case AD_SLOT1:{
					this.viewSlot1 = view;
					updateSlot1();						
				}
				break;
	
			default:
				break;
		}
	}
	public void clickSlot(int slotId){
		if (!IsNetworkAvailable()) {
			return;
		}
		// Only slot 1 reacts to clicks, and it does nothing until Applift data has been received.
		if(slotId == AD_SLOT1){
			if (mAppliftHelperData != null) {
				MxLockMainTabActivity.getTabActivity().onClickAppliftItem(mAppliftHelperData.click_url);
			}				
		}
	}
	 /**
     * 0번 TAP 사용하는 광고를 보여 줌. 
     * 
     */
    private void updateSlot0(){
    	if(viewSlot0 != null){
    		if(isKorea){
    			startMcoreCP(viewSlot0);
    		}else{
    			initCauly();
    		}
    	}
    	
        
    }
    /**
     * 1번 TAP 사용하는 광고를 보여 줌. 
     */
    private void updateSlot1(){   
    	if(viewSlot1 != null){
    		if(isKorea){
    			initCauly();
    		}else{
    			updateApplift(viewSlot1);
    		}
    	}
    }
    /**
     * 어플라이프트 버너 생성
     */
    private void updateApplift(View target) {
        // The flag and listener are set before any data exists, so onResume and onPause manage the
        // listener while the first update is pending. hasEventListener prevents a duplicate
        // registration.
        enableApplift = true;
    	if(!MxLockMainTabActivity.getTabActivity().hasEventListener(mTiaLockMainEventListener))
    		MxLockMainTabActivity.getTabActivity().addEventListener(mTiaLockMainEventListener);
    	// Without data the slot keeps its placeholder; the listener calls this method again once a
    	// portrait banner arrives.
    	if (target != null && mAppliftHelperData != null) {
    		if (mAppliftHelperData.isPortraitBanner == true) {
    			ImageView iv = (ImageView)target.findViewById(R.id.grid_item_image);
    			if(iv != null){
    				// The banner is read from the app's files directory, at
    				// filesDir/banner/<local_banner_portrait>.
    				iv.setImageURI(Uri.parse(mContext.getFilesDir() +"/banner/" + mAppliftHelperData.local_banner_portrait));
    			}
			}
    	} 
	}
  
    /**
     * 미디어 코어 광고 생성
     */
    private void startMcoreCP(View target) {
    	enableEmcore = true;
    	if(target != null){
    		ImageView iv = (ImageView)target.findViewById(R.id.grid_item_image);
    		if(iv != null){
    			// A GONE image marks a slot where the ad view was already inserted, so a repeat
    			// call skips the insertion but still restarts media core.
    			if(iv.getVisibility() != View.GONE){
	    			LinearLayout parent = (LinearLayout)target.findViewById(R.id.parentLayout);
	    			if (parent != null){
	    				iv.setVisibility(View.GONE);
	    				View v = MxLockMainTabActivity.getTabActivity().getEcoreCPImageView();
	        			// A view can have only one parent; addView would throw if the shared view
	        			// were still attached elsewhere.
	        			if(v.getParent() != null){
	        				((ViewGroup)v.getParent()).removeView(v);
	        			}
	    				parent.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    			}
    			}
    			MxLockMainTabActivity.getTabActivity().startEcoreCP();
    		}
    	}
		
	}

	/**
     * CAULY 광고 생성
     */
    
    private void initCauly() {
		if (!CaulyAdHelper.getAvailableCauly())
			return;

		// The listener and ad view are created once and reused, so only the first call sends a
		// request.
		if (mCaulyNativeAdViewListener == null) {
			mCaulyNativeAdViewListener = new CaulyNativeAdViewListener() {
				@Override
				public void onReceiveNativeAd(final CaulyNativeAdView adView, boolean isChargeableAd) {
					tLog.e(">>>>>>>>>>>>>>>>>>>>>>>>> onReceiveNativeAd ::: " + isChargeableAd);
					// Picks the Cauly slot by locale, matching updateSlot0 and updateSlot1: slot 1
					// in Korea, slot 0 elsewhere.
					if (isKorea) {
						updateCaulyView(viewSlot1, adView);
					} else {
						updateCaulyView(viewSlot0, adView);
					}
				}

				@Override
				public void onFailedToReceiveNativeAd(final CaulyNativeAdView adView, int errorCode, String errorMsg) {
					tLog.e(">>>>>>>>>>>>>>>>>>>>>>>>> onFailedToReceiveNativeAd");
				}
			};
		}

		if (mCaulyNativeAdView == null) {
			mCaulyNativeAdView = new CaulyNativeAdView(mContext);

			CaulyAdInfo adInfo = new CaulyNativeAdInfoBuilder(CaulyAdHelper.APP_CODE).layoutID(R.layout.teemo_theme_grid_list_item_cauly_image)
					.mainImageID(R.id.grid_item_image).mainImageOrientation(CaulyAdInfo.Orientation.PORTRAIT).build();

			mCaulyNativeAdView.setAdInfo(adInfo);
			mCaulyNativeAdView.setAdViewListener(mCaulyNativeAdViewListener);
			mCaulyNativeAdView.request();
			CaulyAdHelper.isAlive = true;

		} else if(isKorea) {
			updateCaulyView(viewSlot1,mCaulyNativeAdView);
		}else{
			updateCaulyView(viewSlot0,mCaulyNativeAdView);
		}

	}

    /**
     * Uses the same GONE marker as startMcoreCP. The ad view is added with default layout params,
     * not MATCH_PARENT.
     */
    private void updateCaulyView(View target, View adView) {
    	if(target != null && adView != null){
        	ImageView iv = (ImageView)target.findViewById(R.id.grid_item_image);
        	if(iv != null && iv.getVisibility() != View.GONE){
        		LinearLayout parent = (LinearLayout)target.findViewById(R.id.parentLayout);
        		if (parent != null){
        			iv.setVisibility(View.GONE);
        			if(adView.getParent() != null)
        				((ViewGroup)adView.getParent()).removeView(adView);
    				parent.addView(adView);
        		}
        	}
    	}
	}
}
