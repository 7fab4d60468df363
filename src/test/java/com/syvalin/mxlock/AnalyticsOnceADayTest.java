/*
 * Checks that GoogleAnalyticsHelper.sendEvent, when its last argument is true, records a given
 * action and label at most once per local calendar day, while other labels and calls passing false
 * are recorded each time. Each test builds a Robolectric activity, takes the application's app
 * tracker and counts the hits it holds after a series of calls.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;
import com.ralbetro.tialock.GoogleAnalyticsHelper;
import com.ralbetro.tialock.TiaLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** GoogleAnalyticsHelper.sendEvent with daySkip (as the lock screen sends LOCKSCREEN_ON): sent the first time in a day only. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOnceADayTest {

	/**
	 * The JVM default zone is saved so tearDown can put it back; otherwise the zones set in
	 * nextDayItIsSentAgain would leak into later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Activity act;
	private Tracker tracker;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).create().get();
		// The tests read every recorded hit from this tracker's hits list, so it is fetched from
		// the same application the helper sends through.
		tracker = ((TiaLock) act.getApplication()).getTracker(TiaLock.TrackerName.APP_TRACKER);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void onceADayEventIsSentFirstTimeAndSkippedSecond() {
		GoogleAnalyticsHelper.sendEvent(act, "LOCKSCREEN_ON", "ON", true);
		GoogleAnalyticsHelper.sendEvent(act, "LOCKSCREEN_ON", "ON", true);

		// Two identical calls leave one hit; the keys are the Measurement Protocol parameters for
		// hit type, category, action and label.
		assertEquals(1, tracker.hits.size());
		assertEquals("event", tracker.hits.get(0).get("&t"));
		assertEquals("Activity", tracker.hits.get(0).get("&ec"));
		assertEquals("LOCKSCREEN_ON", tracker.hits.get(0).get("&ea"));
		assertEquals("ON", tracker.hits.get(0).get("&el"));
	}

	@Test
	public void nextDayItIsSentAgain() {
		// Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14, so the same instant falls on different
		// local dates: the second call counts as a new day and the third is skipped.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12")); // 26 hours apart: always another day of the month
		GoogleAnalyticsHelper.sendEvent(act, "LOCKSCREEN_ON", "ON", true);
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
		GoogleAnalyticsHelper.sendEvent(act, "LOCKSCREEN_ON", "ON", true);
		GoogleAnalyticsHelper.sendEvent(act, "LOCKSCREEN_ON", "ON", true);

		assertEquals(2, tracker.hits.size());
	}

	@Test
	public void otherLabelsAndPlainEventsAreNotHeldBack() {
		GoogleAnalyticsHelper.sendEvent(act, "LOCKSCREEN_ON", "ON", true);
		GoogleAnalyticsHelper.sendEvent(act, "LOCKSCREEN_ON", "OTHER", true); // the day is kept per action and label
		// With false the once-a-day check is not applied, so both identical calls are recorded.
		GoogleAnalyticsHelper.sendEvent(act, "ACTION_THEME_APPLY", "pkg", false);
		GoogleAnalyticsHelper.sendEvent(act, "ACTION_THEME_APPLY", "pkg", false);

		assertEquals(4, tracker.hits.size());
	}
}
