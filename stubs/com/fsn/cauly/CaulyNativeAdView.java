/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyNativeAdView (native ad view).
 * A plain View that fills the space its parent gives it with an "AD" placeholder. request() answers on the
 * main Looper with onReceiveNativeAd(this, true), as a served paid native ad would; nothing goes to a network.
 */
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CaulyNativeAdView extends View
{
	private static final int MIN_SIZE_DP = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CaulyAdInfo mAdInfo;
	private CaulyNativeAdViewListener mListener;

	public CaulyNativeAdView(Context context)
	{
		super(context);
		int minSize = (int) (MIN_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
		setMinimumWidth(minSize);
		setMinimumHeight(minSize);
	}

	public void setAdInfo(CaulyAdInfo adInfo)
	{
		mAdInfo = adInfo;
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
		mPaint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Math.min(getWidth(), getHeight()) / 3f);
		canvas.drawText("AD", getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
	}
}
