/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyAdInfoBuilder (banner and interstitial settings).
 * The settings are taken and dropped; see CaulyAdInfo.
 */
package com.fsn.cauly;

public class CaulyAdInfoBuilder
{
	public CaulyAdInfoBuilder(String appCode)
	{
	}

	public CaulyAdInfoBuilder effect(String effect)
	{
		return this;
	}

	public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable)
	{
		return this;
	}

	public CaulyAdInfo build()
	{
		return new CaulyAdInfo();
	}
}
