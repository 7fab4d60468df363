/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyInterstitialAd (full-screen ad).
 * requestInterstitialAd answers on the main Looper with onReceiveInterstitialAd(this, true), as a served paid
 * ad would. show() opens a full-screen Dialog with an "AD" placeholder and a "Close" button; closing it
 * (the button, or Back) calls onClosedInterstitialAd. Nothing goes to a network.
 */
package com.fsn.cauly;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CaulyInterstitialAd
{
	private CaulyAdInfo mAdInfo;
	private CaulyInterstitialAdListener mListener;
	private Activity mActivity;

	public void setAdInfo(CaulyAdInfo adInfo)
	{
		mAdInfo = adInfo;
	}

	/** Spelled as the SDK spells it. */
	public void setInterstialAdListener(CaulyInterstitialAdListener listener)
	{
		mListener = listener;
	}

	public void requestInterstitialAd(Activity activity)
	{
		mActivity = activity;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
					mListener.onReceiveInterstitialAd(CaulyInterstitialAd.this, true);
			}
		});
	}

	public void show()
	{
		final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout root = new FrameLayout(mActivity);
		TextView placeholder = new TextView(mActivity);
		placeholder.setText("AD");
		placeholder.setTextSize(48);
		placeholder.setTextColor(Color.DKGRAY);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.LTGRAY);
		root.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button close = new Button(mActivity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		dialog.setContentView(root);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				if (mListener != null)
					mListener.onClosedInterstitialAd(CaulyInterstitialAd.this);
			}
		});
		dialog.show();
	}
}
