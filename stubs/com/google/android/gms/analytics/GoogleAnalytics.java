/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics (Play services).
 * Makes Trackers; the activity start/stop reports it is sent go nowhere. Nothing goes to a network.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity)
	{
	}

	public void reportActivityStop(Activity activity)
	{
	}
}
