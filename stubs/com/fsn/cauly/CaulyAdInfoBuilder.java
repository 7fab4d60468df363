/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyAdInfoBuilder (banner and interstitial settings).
 */
package com.fsn.cauly;

public class CaulyAdInfoBuilder
{
	private final String mAppCode;
	private String mEffect;
	private boolean mEnableDefaultBannerAd = true;

	public CaulyAdInfoBuilder(String appCode)
	{
		mAppCode = appCode;
	}

	public CaulyAdInfoBuilder effect(String effect)
	{
		mEffect = effect;
		return this;
	}

	public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable)
	{
		mEnableDefaultBannerAd = enable;
		return this;
	}

	public CaulyAdInfo build()
	{
		return new CaulyAdInfo(mAppCode, mEffect, mEnableDefaultBannerAd, 0, 0, 0, null, null);
	}
}
