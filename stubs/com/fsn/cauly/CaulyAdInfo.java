/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyAdInfo (no registry serves the SDK).
 * Holds what CaulyAdInfoBuilder / CaulyNativeAdInfoBuilder were given; nothing is sent anywhere.
 */
package com.fsn.cauly;

public class CaulyAdInfo
{
	public enum Orientation
	{
		PORTRAIT
	}

	public enum Direction
	{
		LEFT
	}

	final String appCode;
	final String effect;
	final boolean enableDefaultBannerAd;
	final int layoutID;
	final int mainImageID;
	final int sponsorID;
	final Direction sponsorDirection;
	final Orientation mainImageOrientation;

	CaulyAdInfo(String appCode, String effect, boolean enableDefaultBannerAd, int layoutID, int mainImageID, int sponsorID,
			Direction sponsorDirection, Orientation mainImageOrientation)
	{
		this.appCode = appCode;
		this.effect = effect;
		this.enableDefaultBannerAd = enableDefaultBannerAd;
		this.layoutID = layoutID;
		this.mainImageID = mainImageID;
		this.sponsorID = sponsorID;
		this.sponsorDirection = sponsorDirection;
		this.mainImageOrientation = mainImageOrientation;
	}
}
