package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.ralbetro.tialock.SupportService;
import com.ralbetro.tialock.util.AppliftHelperData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StubServer;

/** The main tab screen: which tab each start opens, the help round trip, and Applift data from the support service. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
	/**
	 * Each test gets a fresh application from Robolectric.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	// The background work of AsyncTasks is held here and run when the test says, so the order is the test's.
	private final List<Runnable> background = new ArrayList<Runnable>();
	private StubServer server;
	private ServiceController<SupportService> support;

	@Before
	public void setUp() throws Exception {
		server = TestHosts.startServer(app);
		// Needed before the tab screen is built, because its tabs are activities run by a
		// LocalActivityManager.
		TestHosts.allowEmbeddedActivities();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// The system's part: the tab screen's bind reaches the real support service.
		support = Robolectric.buildService(SupportService.class).create();
		// The tab screen binds to SupportService; this makes that bind return the real service
		// built above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SupportService.class), support.get().onBind(null));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ActivityController<MxLockMainTabActivity> open(String action) {
		return Robolectric.buildActivity(MxLockMainTabActivity.class, new Intent(app, MxLockMainTabActivity.class).setAction(action)).setup();
	}

	private static void newIntent(ActivityController<MxLockMainTabActivity> c, String action) {
		c.newIntent(new Intent(c.get(), MxLockMainTabActivity.class).setAction(action));
		// Runs what the new intent posted before the open tab is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertTab(MxLockMainTabActivity tabs, String id, Class<?> screen) {
		assertEquals(id, tabs.getLocalActivityManager().getCurrentId());
		assertTrue(screen.isInstance(tabs.getLocalActivityManager().getCurrentActivity()));
	}

	private void runBackgroundWork() {
		// At most ten rounds. Each round copies and clears the queue first, because running a task
		// or the looper can queue more. The copy also keeps the loop from changing the list it
		// iterates.
		for (int i = 0; i < 10 && !background.isEmpty(); i++) {
			List<Runnable> now = new ArrayList<Runnable>(background);
			background.clear();
			for (Runnable r : now) {
				r.run();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void eachActionOpensItsTabWhenNewAndWhenRunning() {
		// New, as the lock screen starts it (the action as a literal): theme settings.
		ActivityController<MxLockMainTabActivity> c = open("android.intent.action.THEME_SETTING");
		MxLockMainTabActivity tabs = c.get();
		assertSame(tabs, MxLockMainTabActivity.getTabActivity());
		assertTab(tabs, "themesetting", MxThemeSettings.class);

		newIntent(c, MxLockMainTabActivity.ACTION_THEME_CHANGE);
		assertTab(tabs, "mytheme", ThemeGridList.class);
		newIntent(c, MxLockMainTabActivity.ACTION_THEME_SETTING);
		assertTab(tabs, "themesetting", MxThemeSettings.class);
		// A start with no action (the intro's start button, the notification) keeps the open tab.
		newIntent(c, null);
		assertTab(tabs, "themesetting", MxThemeSettings.class);

		// resetTab rebuilds the open tab's screen on the next turn of the main loop.
		Activity before = tabs.getLocalActivityManager().getCurrentActivity();
		tabs.resetTab();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, tabs.getLocalActivityManager().getCurrentActivity());
		assertTab(tabs, "themesetting", MxThemeSettings.class);

		// Destroying the tab screen must clear getTabActivity and unbind its one connection.
		c.pause().stop().destroy();
		assertEquals(null, MxLockMainTabActivity.getTabActivity());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size()); // the support service's
		// A new tab screen after destroy must again follow its action.
		assertTab(open(MxLockMainTabActivity.ACTION_THEME_CHANGE).get(), "mytheme", ThemeGridList.class);
	}

	@Test
	public void helpOpensTheIntroWhoseStartBringsBackTheSameTab() {
		ActivityController<MxLockMainTabActivity> c = open(null);
		MxLockMainTabActivity tabs = c.get();
		ViewGroup bar = (ViewGroup) tabs.findViewById(R.id.main_tab_tap);
		// Tab bar children: 2 is lock setting, 3 is help.
		bar.getChildAt(2).performClick();
		assertTab(tabs, "locksetting", MxLockSetting.class);

		bar.getChildAt(3).performClick();
		Intent help = shadowOf(tabs).getNextStartedActivity();
		assertEquals(TeemoIntroFragment.class.getName(), help.getComponent().getClassName());
		// Help opens the intro without changing the open tab.
		assertTab(tabs, "locksetting", MxLockSetting.class);

		// the last page's view is made again after two pages back
		Activity intro = Robolectric.buildActivity(TeemoIntroFragment.class, help).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		for (int page : new int[] { 1, 2, 3, 2, 1, 2, 3 }) {
			// false jumps straight to the page without a smooth scroll, so each view change
			// happens at once.
			pager.setCurrentItem(page, false);
		}
		intro.findViewById(R.id.intro_btn).performClick();
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(MxLockMainTabActivity.class.getName(), back.getComponent().getClassName());
		// Its launch mode keeps one tab screen: the intent reaches the running one.
		c.newIntent(back);
		assertSame(tabs, MxLockMainTabActivity.getTabActivity());
		assertTab(tabs, "locksetting", MxLockSetting.class);
	}

	@Test
	public void appliftDataFromTheSupportServiceReachesTheListeners() {
		MxLockMainTabActivity tabs = open(MxLockMainTabActivity.ACTION_THEME_SETTING).get();
		List<AppliftHelperData> early = new ArrayList<AppliftHelperData>();
		// Added before any data exists, so nothing may arrive yet.
		tabs.addEventListener(early::add);
		assertTrue(early.isEmpty());

		// The service's own work: catalogue sync, advertising id, then the Applift request to the stand-in.
		runBackgroundWork();
		assertEquals("com.example.promo.runner", early.get(0).store_id);
		// A listener added later gets the last data at once.
		List<AppliftHelperData> late = new ArrayList<AppliftHelperData>();
		tabs.addEventListener(late::add);
		assertEquals("com.example.promo.runner", late.get(0).store_id);
	}

	@Test
	public void updateScreenSendsToTheMarketAndFinishes() {
		Activity update = Robolectric.buildActivity(MxLockUpdateActivity.class).setup().get();
		assertEquals("market://details?id=com.syvalin.mxlock", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(update.isFinishing());
	}
}
