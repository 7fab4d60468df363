/*
 * Application subclass that lazily builds one analytics Tracker per TrackerName and caches it for
 * the application's lifetime; every tracker uses the same tracking id.
 */
package com.ralbetro.tialock;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application class the manifest names. Hands out one analytics Tracker per TrackerName.
 */
public class TiaLock extends Application
{
	private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

	public enum TrackerName
	{
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId)
	{
		Tracker tracker = mTrackers.get(trackerId);
		// Synchronization keeps concurrent first calls from building two trackers for one key.
		if (tracker == null)
		{
			tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
			mTrackers.put(trackerId, tracker);
		}
		return tracker;
	}
}
