/*
 * Robolectric tests for ads. The lock-screen banner shows the Cauly view with the AdMob view
 * hidden, and is emptied after 30 seconds of real time. A failed Cauly request swaps the two
 * views. On the tab screen's theme list, one ad slot holds a native ad and the other an Applift
 * banner whose click loads its click URL from the stub server. Each test keeps its controllers,
 * server and executor in fields so tearDown can release whatever that test started.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyNativeAdView;
import com.google.android.gms.ads.AdView;
import com.ralbetro.tialock.MoveMarketDialog;
import com.ralbetro.tialock.SupportService;
import com.ralbetro.tialock.SupportServiceHelper;
import com.ralbetro.tialock.TiaAdNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Ads outside the costperlib: the lock-screen banner (Cauly, AdMob behind it) and the theme list's ad tiles outside Korea. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MxLockService> lockService;
	private ActivityController<MxLockScreenLockActivity> lock;
	private ActivityController<MxLockMainTabActivity> tabs;
	private StubServer server;
	/**
	 * AsyncTasks are routed here by the grid test, so queued network work runs only when runAll is
	 * called and each round can be stepped explicitly.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@After
	public void tearDown() {
		// Undoes the forced Cauly failure set by the fallback test, so tests that expect a working
		// Cauly banner are not affected by test order.
		CaulyAdView.failRequests(0);
		// Fields stay null when a test did not build that part, so only what was started is torn
		// down.
		if (lock != null) {
			lock.pause().stop().destroy();
		}
		if (lockService != null) {
			lockService.destroy();
		}
		if (tabs != null) {
			tabs.pause().stop().destroy();
		}
		if (server != null) {
			server.stop();
		}
		// Drops background tasks still queued when a test ends.
		background.shutdownNow();
	}

	/**
	 * Runs the messages posted to the main looper, such as results handed back from timers or
	 * background tasks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lock service running, then the lock screen it opens; returns the banner area. */
	private ViewGroup openLockScreen() {
		lockService = Robolectric.buildService(MxLockService.class).create().startCommand(0, 0);
		lock = Robolectric.buildActivity(MxLockScreenLockActivity.class).setup();
		idle();
		return (ViewGroup) lock.get().findViewById(R.id.banner);
	}

	/**
	 * Returns the first direct child of the given type, or null, which makes the caller's next
	 * call throw and the test fail.
	 */
	private static <T extends View> T child(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				return type.cast(parent.getChildAt(i));
			}
		}
		return null;
	}

	@Test
	public void lockScreenBannerShowsCaulyAndClosesAfter30Seconds() throws Exception {
		long opened = System.currentTimeMillis();
		ViewGroup banner = openLockScreen();
		assertEquals(View.VISIBLE, child(banner, CaulyAdView.class).getVisibility());
		assertEquals(View.GONE, child(banner, AdView.class).getVisibility());

		// the close timer is a java.util.Timer of 30 s real time
		while (banner.getChildCount() > 0 && System.currentTimeMillis() - opened < 40000) {
			Thread.sleep(250);
			idle();
		}
		assertEquals(0, banner.getChildCount());
		assertTrue(System.currentTimeMillis() - opened >= 30000);
	}

	@Test
	public void lockScreenBannerFallsBackToAdMobWhenCaulyFails() {
		// Set before the screen opens, so the failure is already in place while the banner is
		// built.
		CaulyAdView.failRequests(-100);
		ViewGroup banner = openLockScreen();
		assertEquals(View.GONE, child(banner, CaulyAdView.class).getVisibility());
		assertEquals(View.VISIBLE, child(banner, AdView.class).getVisibility());
	}

	@Test
	public void themeListTilesOutsideKoreaShowNativeAdAndAppliftBannerThatLeadsToItsClickUrl() throws Exception {
		server = TestHosts.startServer(app);
		ShadowPausedAsyncTask.overrideExecutor(background);
		SupportService support = Robolectric.buildService(SupportService.class).create().get();
		// the system binds the tab screen to the support service
		Intent bind = new Intent(SupportServiceHelper.SERVICE_SUPPORT).setPackage(app.getPackageName());
		// Hands the in-process SupportService binder to any bindService call for this intent, so
		// the tab screen's helper connects without a system service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SupportService.class), support.onBind(bind));
		TestHosts.allowEmbeddedActivities();
		tabs = Robolectric.buildActivity(MxLockMainTabActivity.class).setup();
		for (int i = 0; i < 3; i++) { // advertising id, then the promotion, then its banners and beacon
			background.runAll();
			idle();
		}
		// mytheme is the embedded-activity id of tab 0, the theme list opened on start.
		ThemeGridList list = (ThemeGridList) tabs.get().getLocalActivityManager().getActivity("mytheme");
		GridView grid = (GridView) list.findViewById(R.id.GridView);
		// Each index stays -1 if no item of that slot type exists, which leads to a null tile and
		// a failing assert.
		int slot0 = -1, slot1 = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			int type = ((ThemeGridList.ThemeInfo) grid.getItemAtPosition(i)).type;
			slot0 = type == TiaAdNative.AD_SLOT0 ? i : slot0;
			slot1 = type == TiaAdNative.AD_SLOT1 ? i : slot1;
		}
		// Only visible rows have child views, so an adapter position becomes a child index by
		// subtracting the first visible position, e.g. position 5 with first visible 0 is child 5.
		ViewGroup tile0 = (ViewGroup) grid.getChildAt(slot0 - grid.getFirstVisiblePosition());
		ViewGroup tile1 = (ViewGroup) grid.getChildAt(slot1 - grid.getFirstVisiblePosition());

		assertNotNull(child(tile0, CaulyNativeAdView.class));
		assertEquals(View.GONE, tile0.findViewById(R.id.grid_item_image).getVisibility());
		// the portrait banner (320x480) in place of the placeholder
		Bitmap banner = ((BitmapDrawable) ((ImageView) tile1.findViewById(R.id.grid_item_image)).getDrawable()).getBitmap();
		assertEquals(320, banner.getWidth());
		assertEquals(480, banner.getHeight());

		grid.performItemClick(tile1, slot1, grid.getItemIdAtPosition(slot1));
		// The click opens a MoveMarketDialog; its private web view is read reflectively to see
		// which URL it loaded.
		WebView web = ReflectionHelpers.getField((MoveMarketDialog) ShadowDialog.getLatestDialog(), "mWebView");
		assertEquals(server.baseUrl() + "applift/click?store_id=com.example.promo.runner", shadowOf(web).getLastLoadedUrl());
	}
}
