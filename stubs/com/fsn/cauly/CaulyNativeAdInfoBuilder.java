/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyNativeAdInfoBuilder (native ad settings).
 * The layout and view ids are kept in the CaulyAdInfo; the stand-in CaulyNativeAdView draws its own placeholder.
 */
package com.fsn.cauly;

public class CaulyNativeAdInfoBuilder
{
	private final String mAppCode;
	private int mLayoutID;
	private int mMainImageID;
	private int mSponsorID;
	private CaulyAdInfo.Direction mSponsorDirection;
	private CaulyAdInfo.Orientation mMainImageOrientation;

	public CaulyNativeAdInfoBuilder(String appCode)
	{
		mAppCode = appCode;
	}

	public CaulyNativeAdInfoBuilder layoutID(int layoutID)
	{
		mLayoutID = layoutID;
		return this;
	}

	public CaulyNativeAdInfoBuilder mainImageID(int mainImageID)
	{
		mMainImageID = mainImageID;
		return this;
	}

	public CaulyNativeAdInfoBuilder sponsorPosition(int sponsorID, CaulyAdInfo.Direction direction)
	{
		mSponsorID = sponsorID;
		mSponsorDirection = direction;
		return this;
	}

	public CaulyNativeAdInfoBuilder mainImageOrientation(CaulyAdInfo.Orientation orientation)
	{
		mMainImageOrientation = orientation;
		return this;
	}

	public CaulyAdInfo build()
	{
		return new CaulyAdInfo(mAppCode, null, false, mLayoutID, mMainImageID, mSponsorID, mSponsorDirection, mMainImageOrientation);
	}
}
