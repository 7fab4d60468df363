/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyInterstitialAd (full-screen ad).
 * requestInterstitialAd answers on the main Looper with onReceiveInterstitialAd(this, true), as a served paid
 * ad would. show() opens a full-screen Dialog with an "AD" placeholder and a "Close" button; closing it
 * (the button, or Back) calls onClosedInterstitialAd. Nothing goes to a network.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import ads.AdPlaceholder;

public class CaulyInterstitialAd
{
	private CaulyInterstitialAdListener mListener;
	private Activity mActivity;

	/** Every ad is the same placeholder, so the settings are not kept. */
	public void setAdInfo(CaulyAdInfo adInfo)
	{
	}

	/** Spelled as the SDK spells it. */
	public void setInterstialAdListener(CaulyInterstitialAdListener listener)
	{
		mListener = listener;
	}

	public void requestInterstitialAd(Activity activity)
	{
		mActivity = activity;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
					mListener.onReceiveInterstitialAd(CaulyInterstitialAd.this, true);
			}
		});
	}

	public void show()
	{
		AdPlaceholder.showInterstitial(mActivity, new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
					mListener.onClosedInterstitialAd(CaulyInterstitialAd.this);
			}
		});
	}
}
