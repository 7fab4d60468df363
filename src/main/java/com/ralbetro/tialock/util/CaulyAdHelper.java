/*
 * Builds Cauly SDK ad configurations for native, full-screen and banner ads from one app code, and
 * tracks a shared isAlive flag. Each builder call sets isAlive to true and CaulyDestroy sets it to
 * false. openCaulyFull combines the full-screen configuration with a caller's listener and
 * requests an interstitial for the given activity.
 */
package com.ralbetro.tialock.util;

import android.app.Activity;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.fsn.cauly.CaulyNativeAdInfoBuilder;
import com.syvalin.mxlock.R;

public class CaulyAdHelper {
    /**
     * Static, so one value is shared by every caller; this class only writes it.
     */
    public static boolean isAlive = true;
    public static final String APP_CODE = "YOUR_CAULY_APP_CODE";

    public static boolean getAvailableCauly() {
        // Always true; nothing is checked.
        return true;
    }

    public static CaulyAdInfo getCaulyAdInfoNative() {
        isAlive = true;

        // Binds the native ad to a grid item layout, with the main image in grid_item_image and
        // the sponsor label on the left in grid_item_sponsor.
        CaulyAdInfo adInfo = new CaulyNativeAdInfoBuilder(APP_CODE).layoutID(R.layout.teemo_theme_grid_list_item_cauly)
                .mainImageID(R.id.grid_item_image).sponsorPosition(R.id.grid_item_sponsor, CaulyAdInfo.Direction.LEFT)
                .mainImageOrientation(CaulyAdInfo.Orientation.PORTRAIT).build();
        return adInfo;
    }

    public static CaulyAdInfo getCaulyAdInfoFull() {
        isAlive = true;
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        return adInfo;
    }

    public static CaulyAdInfo getCaulyAdInfoBanner() {
        isAlive = true;
        // Banner configuration with the "None" effect and the SDK's default banner turned off.
        CaulyAdInfo adInfo = new CaulyAdInfoBuilder(APP_CODE).effect("None")
                .enableDefaultBannerAd(false).build();
        return adInfo;
    }

    public static void CaulyDestroy() {
        isAlive = false;
    }

    public static void openCaulyFull(Activity aActivity, CaulyInterstitialAdListener aCaulyInterstitialAdListener) {
        CaulyInterstitialAd caulyInterstitialAd = new CaulyInterstitialAd();
        caulyInterstitialAd.setAdInfo(getCaulyAdInfoFull());
        caulyInterstitialAd.setInterstialAdListener(aCaulyInterstitialAdListener);
        // Results reach the caller only through the listener; no reference to the interstitial is
        // kept here.
        caulyInterstitialAd.requestInterstitialAd(aActivity);

    }
}
