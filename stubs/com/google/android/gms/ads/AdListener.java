/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (pre-20 API).
 * A class with empty callbacks, so overrides may call super.
 */
package com.google.android.gms.ads;

public class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdLeftApplication()
	{
	}

	public void onAdClosed()
	{
	}
}
