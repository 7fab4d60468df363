/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyNativeAdViewListener (native ad callbacks).
 */
package com.fsn.cauly;

public interface CaulyNativeAdViewListener
{
	void onReceiveNativeAd(CaulyNativeAdView adView, boolean isChargeableAd);

	void onFailedToReceiveNativeAd(CaulyNativeAdView adView, int errorCode, String errorMsg);
}
