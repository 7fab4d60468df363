/*
 * Sends Google Analytics screen views, events and non-fatal exceptions through the application's
 * APP_TRACKER, and can limit a hit to once per day by storing the last allowed day in shared
 * preferences. Every method casts the activity's application to TiaLock, so it works only for
 * activities of that application. The day check keys its preference on a type prefix plus the
 * activity's simple class name, and for events also the action and label, so each combination is
 * limited on its own.
 */
package com.ralbetro.tialock;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.syvalin.mxlock.tLog;
import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.util.Utilities;

public class GoogleAnalyticsHelper
{
	public static final boolean ENABLE = true;
	public static final String PrefenceName = "TrackerHelper";
	public static final String TYPE_EVENT = "TRACKER_EVENT_";
	public static final String TYPE_SCREENEVENT = "TRACKER_SCREENEVENT_";

	/**
	 * The screen name is the activity's simple class name, so every instance of one activity class
	 * reports as the same screen.
	 */
	public static void sendScreenEvent(Activity act)
	{
		Tracker tracker = ((TiaLock) act.getApplication())
				.getTracker(TiaLock.TrackerName.APP_TRACKER);
		String screenName = act.getClass().getSimpleName();
		// Set screen name
		tracker.setScreenName(screenName);
		// Enable Advertising ID Features
		tracker.enableAdvertisingIdCollection(true);
		// Send a screen view
		tracker.send(new HitBuilders.AppViewBuilder().build());
		tLog.e("GoogleAnalyticsHelper", "SEND SCREEN EVENT : " + act.getClass().getSimpleName());
	}

	/**
	 * Records the day as a side effect: the first call on a given day stores today's value and
	 * returns false, and any later call that day returns true. Call it only when the hit will
	 * really be sent, or that day is used up. Without a preferences object it stores nothing and
	 * returns false.
	 */
	public static boolean isScreenEventSkipOneDay(Activity act, String type)
	{
		boolean out = false;
		String key = new StringBuilder().append(type).append(act.getClass().getSimpleName()).toString();
		SharedPreferences prefs = DataManager.getSharedPreferences(act);
		if (prefs != null)
		{
			int nowday = Utilities.getNowDay();
			// A key that was never written reads as 0.
			int lastday = DataManager.getPreferenceValue(prefs, key, 0);
			if (lastday != nowday)
			{
				DataManager.setPreferenceValue(prefs, key, nowday);
			}
			else
			{
				out = true;
			}
		}
		return out;
	}

	/**
	 * Same rule as isScreenEventSkipOneDay, but under TYPE_EVENT with action and label appended;
	 * for example class MainActivity, action "click" and label "buy" are kept under
	 * TRACKER_EVENT_MainActivityclickbuy.
	 */
	public static boolean isEventSkipOneDay(Activity act, String action, String label)
	{
		boolean out = false;
		String key = new StringBuilder().append(TYPE_EVENT).append(act.getClass().getSimpleName()).append(action).append(label).toString();
		SharedPreferences prefs = DataManager.getSharedPreferences(act);
		if (prefs != null)
		{
			int nowday = Utilities.getNowDay();
			int lastday = DataManager.getPreferenceValue(prefs, key, 0);
			if (lastday != nowday)
			{
				DataManager.setPreferenceValue(prefs, key, nowday);
			}
			else
			{
				out = true;
			}
		}
		return out;
	}

	public static void reportActivityStart(Activity activity)
	{
		GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	public static void reportActivityStop(Activity activity)
	{
		GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
	}

	public static void sendEvent(Activity act,
			String action,
			String label,
			boolean daySkip)
	{
		if (act != null && GoogleAnalyticsHelper.ENABLE)
		{
			// The && short-circuits, so with daySkip false the preference is neither read nor
			// written and the event always goes out.
			if (true == daySkip && isEventSkipOneDay(act, action, label))
			{
				tLog.e("GoogleAnalyticsHelper", "SKIP EVENT : " + act.getClass().getSimpleName() + " " + action + " " + label);
			}
			else
			{
				Tracker tracker = ((TiaLock) act.getApplication()).getTracker(TiaLock.TrackerName.APP_TRACKER);
				tracker.enableAdvertisingIdCollection(true);
				tracker.send(new HitBuilders.EventBuilder().setCategory(act.getClass().getSimpleName())
						.setAction(action)
						.setLabel(label)
						.build());
				tLog.e("GoogleAnalyticsHelper", "SEND EVENT : " + act.getClass().getSimpleName() + " " + action + " " + label);
			}
		}
	}

	/**
	 * Unlike sendEvent there is no null or ENABLE check here, so act must be a live activity of
	 * TiaLock.
	 */
	public static void sendException(Activity act, Exception e)
	{
		// Retrieve tracker object
		Tracker tracker = ((TiaLock) act.getApplication()).getTracker(TiaLock.TrackerName.APP_TRACKER);
		// Build and Send an Exception
		tracker.send(new HitBuilders.ExceptionBuilder().setDescription(
				new StandardExceptionParser(act, null)// Context and optional collection of package names to be used in reporting the exception.
						.getDescription(Thread.currentThread().getName(), e))// The name of the thread on which the exception occurred.
						.setFatal(false)// False indicates a caught exception.
						.build());
	}
}
