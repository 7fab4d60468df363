/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyNativeAdInfoBuilder (native ad settings).
 * The settings are taken and dropped; the stand-in CaulyNativeAdView draws its own placeholder.
 */
package com.fsn.cauly;

public class CaulyNativeAdInfoBuilder
{
	public CaulyNativeAdInfoBuilder(String appCode)
	{
	}

	public CaulyNativeAdInfoBuilder layoutID(int layoutID)
	{
		return this;
	}

	public CaulyNativeAdInfoBuilder mainImageID(int mainImageID)
	{
		return this;
	}

	public CaulyNativeAdInfoBuilder sponsorPosition(int sponsorID, CaulyAdInfo.Direction direction)
	{
		return this;
	}

	public CaulyNativeAdInfoBuilder mainImageOrientation(CaulyAdInfo.Orientation orientation)
	{
		return this;
	}

	public CaulyAdInfo build()
	{
		return new CaulyAdInfo();
	}
}
