/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyAdView (banner view).
 * A plain View that draws an "AD" placeholder. Once given its CaulyAdInfo it answers on the main Looper
 * with onReceiveAd(this, true), as a served paid banner would; nothing goes to a network.
 * A test may call failRequests(errorCode) to have the banners asked for after it fail, as when Cauly has no ad.
 */
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.AdPlaceholder;

public class CaulyAdView extends View
{
	private static final int HEIGHT_DP = 50;

	private CaulyAdViewListener mListener;
	private boolean mDestroyed = false;
	private static int sErrorCode = 0;

	public CaulyAdView(Context context)
	{
		super(context);
	}

	/** For a test: banners asked for from now on fail with this error code; 0 serves them again. */
	public static void failRequests(int errorCode)
	{
		sErrorCode = errorCode;
	}

	/** Every banner is the same placeholder, so the settings are not kept. */
	public void setAdInfo(CaulyAdInfo adInfo)
	{
		final int errorCode = sErrorCode;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mDestroyed && mListener != null && errorCode != 0)
					mListener.onFailedToReceiveAd(CaulyAdView.this, errorCode, "No ad");
				else if (!mDestroyed && mListener != null)
					mListener.onReceiveAd(CaulyAdView.this, true);
			}
		});
	}

	public void setAdViewListener(CaulyAdViewListener listener)
	{
		mListener = listener;
	}

	/** Nothing refreshes in the stand-in, so there is nothing to resume. */
	public void resume()
	{
	}

	/** Nothing refreshes in the stand-in, so there is nothing to pause. */
	public void pause()
	{
	}

	/** An answer still pending is dropped. */
	public void destroy()
	{
		mDestroyed = true;
		mListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = (int) (HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		AdPlaceholder.draw(this, canvas, getHeight() / 2f);
	}
}
