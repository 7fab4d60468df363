/*
 * Manages two banner views, one from Cauly and one from Google AdMob, inside a parent layout and
 * shows at most one of them at a time. show() creates both views hidden and starts their ad
 * requests; the ad callbacks then call showBanner, which swaps the two views' visibility on the UI
 * thread. The first swap also reports onShow to the caller once. The activity must forward
 * onResume, onPause and onDestroy so that refresh is paused and the views are released.
 */
package com.ralbetro.tialock;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syvalin.mxlock.tLog;
import com.ralbetro.tialock.util.CaulyAdHelper;

public class TiaAdBanner {


    private Activity mActivity;
    private ViewGroup mParentLayout;
    private AdView adView;



    private CallBack mCallBack;

    public TiaAdBanner(Activity activity, ViewGroup parnet_layout, CallBack callback) {
        mActivity = activity;
        mParentLayout = parnet_layout;
        mCallBack = callback;
    }

    public void onResume() {
        if (adView != null) {
            // Only the visible AdMob banner is resumed, so a hidden one stays paused and does not
            // refresh in the background.
            if (adView.getVisibility() == View.VISIBLE) { // 보여지고 있는 Banner 에 대해서 갱신시킨다.
                adView.resume();
            }
        }
        // The Cauly view is resumed whether or not it is visible.
        if (mCaulyAdView != null) {
            mCaulyAdView.resume();
        }
    }

    public void onPause() {
        if (adView != null) {
            if (adView.getVisibility() == View.VISIBLE) { // 보여지고 있는 Banner 에 대해서 갱신정지한다.
                adView.pause();
            }
        }
        if (mCaulyAdView != null) {
            mCaulyAdView.pause();
        }
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (mCaulyAdView != null) {
            mCaulyAdView.destroy();
            mCaulyAdView = null;
        }
        // View removal is posted to the UI thread because the view hierarchy may only be changed
        // there.
        if (mParentLayout != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because an earlier posted removal may
                    // already have cleared the field.
                    if (mParentLayout != null) {
                        mParentLayout.removeAllViews();
                        mParentLayout = null;
                    }
                }
            });
        }

    }



    private CaulyAdView mCaulyAdView = null;

    public void show() {

        // Views are created only on the first call, so calling show() again neither adds duplicate
        // views nor sends a new request.
        if (mCaulyAdView == null) {
            mCaulyAdView = new CaulyAdView(mActivity);
            mCaulyAdView.setAdInfo(CaulyAdHelper.getCaulyAdInfoBanner());
            mCaulyAdView.setAdViewListener(new CaulyAdViewListener() {
                @Override
                public void onReceiveAd(CaulyAdView caulyAdView, boolean isLayoutChaged) {
                    tLog.e("onReceiveAd : " + isLayoutChaged);
                    // A changed layout makes the Cauly banner the one shown; otherwise AdMob is
                    // shown instead.
                    if (isLayoutChaged) {
                        showBanner(true);
                    } else {
                        showBanner(false);
                    }
                }

                @Override
                public void onFailedToReceiveAd(CaulyAdView caulyAdView, int errorCode, String errorMsg) {
                    tLog.e("onFailedToReceiveAd : " + errorCode + " / " + errorMsg);
                    showBanner(false);
                }

                @Override
                public void onShowLandingScreen(CaulyAdView caulyAdView) {
                    tLog.e("onShowLandingScreen");
                }

                @Override
                public void onCloseLandingScreen(CaulyAdView caulyAdView) {
                    tLog.e("onCloseLandingScreen");
                }
            });
            mParentLayout.addView(mCaulyAdView);

            // Kept hidden until showBanner chooses it, so nothing appears before an ad arrives.
            mCaulyAdView.setVisibility(View.GONE);
        }

        if (adView == null) {
            adView = new AdView(mActivity);
            adView.setAdUnitId(AD_UNIT_ID);
            adView.setAdSize(AdSize.BANNER);
            mParentLayout.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // 뷰가 숨겨져 있으면 자동으로 갱신되는 것을 정지시킨다.
                    if (adView.getVisibility() == View.GONE) {
                        adView.pause();
                    }
                }
            });
            // 광고요청을 실시한다. 요청 결과는 Listener 를 통해 처리한다.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // 일단 처음에는 뷰를 보여주지 않도록 한다.
            adView.setVisibility(View.GONE);

            // On each AdMob load this switches to the AdMob banner only while the Cauly banner is
            // still hidden, so a Cauly banner already on screen is not displaced.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    tLog.e("onAdLoaded");
                    if (mCaulyAdView.getVisibility() == View.GONE) {
                        showBanner(false);
                    }
                    super.onAdLoaded();
                }
            });
        }


    }

    /**
     * adView 혹은 mCaulyAdView 둘 중 하나를 표시한다.
     *
     * @param isShowCauly 트루면 mCaulyAdView 를 노출함.
     */
    private void showBanner(final boolean isShowCauly) {
        // Both views exist only after show(), so earlier callbacks are ignored.
        if (mCaulyAdView == null || adView == null) {
            return;
        }

        Runnable runnable = null;
        // A runnable is built only when the requested banner is currently hidden; asking again for
        // the banner already shown does nothing and fires no callback.
        if (isShowCauly) {
            if (mCaulyAdView.getVisibility() == View.GONE) { // 교체가 필요할 경우.

                runnable = new Runnable() {
                    public void run() {
                        mCaulyAdView.setVisibility(View.VISIBLE);
                        adView.setVisibility(View.GONE);
                        // The hidden AdMob banner is paused so it stops refreshing while out of
                        // view.
                        adView.pause();
                    }
                };
            }
        } else {
            if (adView.getVisibility() == View.GONE) { // 교체가 필요할 경우.

                runnable = new Runnable() {
                    public void run() {
                        mCaulyAdView.setVisibility(View.GONE);
                        adView.setVisibility(View.VISIBLE);
                        adView.resume();
                    }
                };
            }
        }

        if (runnable != null) {
            mActivity.runOnUiThread(runnable);
            // onShow fires at most once per instance; with a null callback isFirstShow stays true
            // and isShowing stays false.
            if (isFirstShow && mCallBack != null) {
                isFirstShow = false;
                isShowing = true;
                mCallBack.onShow();
            }
        }
    }

    private final String AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    private boolean isFirstShow = true;
    /**
     * True once the first banner swap has been reported through the callback.
     */
    public boolean isShowing = false;


    public interface CallBack {
        void onShow();
    }
}
