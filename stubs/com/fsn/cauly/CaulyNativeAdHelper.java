/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyNativeAdHelper (places native ads at list positions).
 * Remembers which native ad was added at which position of which list view.
 */
package com.fsn.cauly;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.WeakHashMap;

public class CaulyNativeAdHelper
{
	private static CaulyNativeAdHelper sInstance;

	private final WeakHashMap<ViewGroup, SparseArray<CaulyNativeAdView>> mAds = new WeakHashMap<ViewGroup, SparseArray<CaulyNativeAdView>>();

	public static synchronized CaulyNativeAdHelper getInstance()
	{
		if (sInstance == null)
			sInstance = new CaulyNativeAdHelper();
		return sInstance;
	}

	public void add(Context context, ViewGroup parent, int position, CaulyNativeAdView adView)
	{
		SparseArray<CaulyNativeAdView> ads = mAds.get(parent);
		if (ads == null)
		{
			ads = new SparseArray<CaulyNativeAdView>();
			mAds.put(parent, ads);
		}
		ads.put(position, adView);
	}

	public boolean isAdPosition(ViewGroup parent, int position)
	{
		SparseArray<CaulyNativeAdView> ads = mAds.get(parent);
		return ads != null && ads.get(position) != null;
	}
}
