/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyNativeAdView (native ad view).
 * A plain View that fills the space its parent gives it with an "AD" placeholder. request() answers on the
 * main Looper with onReceiveNativeAd(this, true), as a served paid native ad would; nothing goes to a network.
 */
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.AdPlaceholder;

public class CaulyNativeAdView extends View
{
	private static final int MIN_SIZE_DP = 100;

	private CaulyNativeAdViewListener mListener;

	public CaulyNativeAdView(Context context)
	{
		super(context);
		int minSize = (int) (MIN_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
		setMinimumWidth(minSize);
		setMinimumHeight(minSize);
	}

	/** Every native ad is the same placeholder, so the settings are not kept. */
	public void setAdInfo(CaulyAdInfo adInfo)
	{
	}

	public void setAdViewListener(CaulyNativeAdViewListener listener)
	{
		mListener = listener;
	}

	public void request()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
					mListener.onReceiveNativeAd(CaulyNativeAdView.this, true);
			}
		});
	}

	/** True while the ad view sits in a parent view. */
	public boolean isAttachedtoView()
	{
		return getParent() != null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		AdPlaceholder.draw(this, canvas, Math.min(getWidth(), getHeight()) / 3f);
	}
}
