/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (full-screen ad, pre-20 API).
 * loadAd answers on the main Looper with onAdLoaded(); show() opens a full-screen Dialog with an "AD"
 * placeholder and a "Close" button, calls onAdOpened(), and closing it (the button, or Back) calls onAdClosed().
 * The Context given must be an Activity. Nothing goes to a network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.AdPlaceholder;

public class InterstitialAd
{
	private final Context mContext;
	private AdListener mAdListener;
	private boolean mLoaded = false;

	public InterstitialAd(Context context)
	{
		mContext = context;
	}

	/** Every unit shows the same placeholder, so the id is not kept. */
	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener adListener)
	{
		mAdListener = adListener;
	}

	/**
	 * Loads without a unit id here, unlike Google Mobile Ads, which throws IllegalStateException.
	 */
	public void loadAd(AdRequest adRequest)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				mLoaded = true;
				if (mAdListener != null)
					mAdListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
		if (!mLoaded)
			return;
		mLoaded = false;
		AdPlaceholder.showInterstitial(mContext, new Runnable()
		{
			@Override
			public void run()
			{
				if (mAdListener != null)
					mAdListener.onAdClosed();
			}
		});
		if (mAdListener != null)
			mAdListener.onAdOpened();
	}
}
