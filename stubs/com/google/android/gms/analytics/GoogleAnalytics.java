/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics (Play services).
 * Makes Trackers and keeps the activity start/stop reports it is sent in memory ("start Name" / "stop Name").
 * Nothing goes to a network.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;

	public final List<String> activityReports = new ArrayList<String>();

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
		activityReports.add("start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity)
	{
		activityReports.add("stop " + activity.getClass().getSimpleName());
	}
}
