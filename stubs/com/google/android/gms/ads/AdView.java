/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (banner view, pre-20 API).
 * A plain View of its AdSize that draws an "AD" placeholder. loadAd answers on the main Looper with
 * onAdLoaded() to the listener set at that time; nothing goes to a network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.AdPlaceholder;

public class AdView extends View
{
	private AdSize mAdSize;
	private AdListener mAdListener;
	private boolean mDestroyed = false;

	public AdView(Context context)
	{
		super(context);
	}

	/** Every unit shows the same placeholder, so the id is not kept. */
	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSize(AdSize adSize)
	{
		mAdSize = adSize;
		requestLayout();
	}

	public void setAdListener(AdListener adListener)
	{
		mAdListener = adListener;
	}

	/**
	 * Loads without an ad size or unit id in this stub, unlike Google Mobile Ads, which throws
	 * IllegalStateException.
	 */
	public void loadAd(AdRequest adRequest)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mDestroyed && mAdListener != null)
					mAdListener.onAdLoaded();
			}
		});
	}

	/** Nothing refreshes in the stand-in, so there is nothing to pause. */
	public void pause()
	{
	}

	/** Nothing refreshes in the stand-in, so there is nothing to resume. */
	public void resume()
	{
	}

	/** A load still pending is dropped. */
	public void destroy()
	{
		mDestroyed = true;
		mAdListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mAdSize == null)
		{
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mAdSize.widthDp * density + 0.5f), widthMeasureSpec),
				resolveSize((int) (mAdSize.heightDp * density + 0.5f), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		AdPlaceholder.draw(this, canvas, getHeight() / 2f);
	}
}
