/*
 * Opens a full-screen interstitial ad, trying Cauly first and falling back to an AdMob
 * interstitial. A Cauly ad that fails to arrive, or arrives as a non-chargeable ad, starts the
 * AdMob request. The caller's onClose is reported when either ad is closed or when the AdMob
 * request fails, so the caller gets one signal to carry on with or without an ad.
 */
package com.ralbetro.tialock;

import android.app.Activity;

import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.syvalin.mxlock.tLog;
import com.ralbetro.tialock.util.CaulyAdHelper;

public class TiaAdFull {
    public interface TiaAdFullListener {

        void onClose();
    }

    private Activity mActivity;
    private TiaAdFullListener mTiaAdFullListener;

    public TiaAdFull(Activity activity, TiaAdFullListener tiaAdFullListener) {
        mActivity = activity;
        mTiaAdFullListener = tiaAdFullListener;

    }

    public void open() {
        openCauly();
    }

    private void openCauly() {
        CaulyAdHelper.openCaulyFull(mActivity, mCaulyInterstitialAdListener);
    }

    private CaulyInterstitialAdListener mCaulyInterstitialAdListener = new CaulyInterstitialAdListener() {
        @Override
        public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
            // A non-chargeable Cauly ad is handled like a failed request, so the AdMob fallback is
            // tried instead of showing it.
            if (!isChargeableAd) {
                tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener free interstitial AD received.");
                failedCauly();
            } else {
                tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener normal interstitial AD received.");

                caulyInterstitialAd.show();
            }
        }

        @Override
        public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {
            tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener failed to receive interstitial AD.");
            failedCauly();
        }

        @Override
        public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
            tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener interstitial AD closed.");
            // Closing the Cauly ad ends the flow; AdMob is not requested in this case.
            callClose();
        }

        @Override
        public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
            // Leaving the app through the ad does not report onClose; only a later close or
            // failure does.
            tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener onLeaveInterstitialAd.");
        }
    };

    private void failedCauly() {
        openAdMobInterstitialAd();
    }

    /**
     * A new instance is created on each fallback and replaces any previous one, and the shared
     * mAdListener reads this field.
     */
    private InterstitialAd interstitial; //구글 애드몹 전체화면 광고 객체

    private String AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    //구글 애드몹 광고 전체화면 오픈
    private void openAdMobInterstitialAd() {

        //구글 애드몹 광고용 객체 생성
        interstitial = new InterstitialAd(mActivity);

        //광고단위를 식별하는 광고단위 ID 로 광고단위를 설정한다.
        interstitial.setAdUnitId(AD_UNIT_ID);

        // 광고요청 상태에 따른 이벤트 핸들링을 위한 리스너 설정
        interstitial.setAdListener(mAdListener);

        // 지금까지 설정한 모든 옵션값을 묶어서 광고 요청개체를 생성한다.
        AdRequest adRequest = new AdRequest.Builder().build();

        // 광고요청 개체를 기반으로 광고요청을 실시한다.
        interstitial.loadAd(adRequest);
    }

    private AdListener mAdListener = new AdListener() {


        // 광고 로드가 끝나면 바로 보여준다.
        @Override
        public void onAdLoaded() {
            tLog.e();
            // isLoaded() is checked before show() so that show is called only on a loaded ad.
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }

        @Override
        public void onAdOpened() {
            tLog.e();
        }

        @Override
        public void onAdLeftApplication() {
            tLog.e();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            tLog.e("errorCode : " + errorCode);
            // AdMob is the last fallback, so a load failure reports onClose straight away and no
            // further ad is tried.
            callClose();
        }

        @Override
        public void onAdClosed() {
            tLog.e();
            callClose();
        }


    };

    /**
     * A null listener is allowed; the close signal is then dropped.
     */
    private void callClose(){
        if( mTiaAdFullListener != null ){
            mTiaAdFullListener.onClose();
        }
    }
}
