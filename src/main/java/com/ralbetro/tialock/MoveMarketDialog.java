package com.ralbetro.tialock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvalin.mxlock.R;

import java.util.Timer;
import java.util.TimerTask;

public class MoveMarketDialog extends Dialog
{
	private String uri = null;
	private WebView mWebView;
	private Timer mTimerCheckAds;
	private String lastUrl = null;

	public MoveMarketDialog(Context context, String uri)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.teemo_dialog_loading);
		this.uri = uri;
	}

	@Override
	public void show()
	{
		super.show();
		// Loading starts only after showing, since the client ignores callbacks while the dialog
		// is not showing.
		moveMarket(this.uri);
	}

	private void result(String uri)
	{
		clearTimer();
		dismiss();
		mWebView = null;
		System.gc();
		Intent MoveMarket = new Intent(Intent.ACTION_VIEW);
		MoveMarket.setData(Uri.parse(uri));
		MoveMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		MoveMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getContext().startActivity(MoveMarket);
	}

	private void receiveError()
	{
		Toast.makeText(getContext(), R.string.unable_connect_app_page, Toast.LENGTH_SHORT).show();
		dismiss();
	}

	@Override
	protected void onStop()
	{
		clearTimer();
		super.onStop();
	}

	/**
	 * Restarts the timer only for a URL different from the last one, so the same page finishing
	 * twice does not push the deadline back. Example: page A finishes at 0 s, a redirect to B at 2
	 * s clears the timer, B finishes at 3 s, and B is opened at 8 s.
	 */
	private void setTimer(String url)
	{
		if (isShowing())
		{
			if (lastUrl == null || !url.equals(lastUrl))
			{
				clearTimer();
				lastUrl = url;
				mTimerCheckAds = new Timer();
				TimerTask timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						result(lastUrl);
					}
				};
				// open the last loaded URL if no further redirect happens within 5 seconds
				mTimerCheckAds.schedule(timerTask, 5000L);
			}
		}
	}

	private void clearTimer()
	{
		if (mTimerCheckAds != null)
		{
			mTimerCheckAds.cancel();
			mTimerCheckAds = null;
			lastUrl = null;
		}
	}

	private class AppLiftGetMarkUri extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (isShowing())
			{
				clearTimer();
				if (url.startsWith("http"))
				{
					view.loadUrl(url);
				}
				else if (url.startsWith("market://"))
				{
					result(url);
				}
				else
				{
					receiveError();
				}
			}
			// Returning true keeps every URL in this client, which loads http ones itself.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			setTimer(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			receiveError();
		}
	}

	private void moveMarket(String uri)
	{
		mWebView = new WebView(getContext());
		mWebView.setWebViewClient(new AppLiftGetMarkUri());
		mWebView.loadUrl(uri);
	}
}
