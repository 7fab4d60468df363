package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.fsn.cauly.CaulyNativeAdView;
import com.ralbetro.tialock.SupportServiceHelper;
import com.ralbetro.tialock.TiaAdNative;
import com.zalvedor.costperlib.cpi.McoreCPI;
import com.zalvedor.costperlib.customview.ListItemLayout;
import com.zalvedor.costperlib.utils.DevicePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;

/** The Korean ad tiles and the costperlib (media 1) the tab screen drives: member id, ad list, rolling ad, click, install, run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the ad images are really encoded to storage and decoded into the view
public class CostPerLibTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ActivityController<MxLockMainTabActivity> tabs;
	private ServiceController<McoreCPI> cpi;
	// the costperlib's requests run when the test lets them, so the first run lays out the tiles before any ad is stored
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		// Storage must read as mounted or the ad images have nowhere to be written (see adImage).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = TestHosts.startServer(app);
		// The tab screen hosts activities inside its tabs (see getLocalActivityManager below).
		TestHosts.allowEmbeddedActivities();
		// Binds to the support service action are refused in these tests.
		shadowOf(app).declareActionUnbindable(SupportServiceHelper.SERVICE_SUPPORT);
		// AsyncTasks queue on background and run only when idle() lets them.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		if (cpi != null) {
			cpi.destroy();
		}
		if (tabs != null) {
			tabs.pause().stop().destroy();
		}
		server.stop();
		background.shutdownNow();
	}

	/** Lets the pending requests and the main looper's work run. */
	private void idle() {
		// Background work runs first, so results it posts to the main looper are handled in the
		// same call.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls in real time because the rolling ad runs on a wall-clock period. Each pass sleeps 50
	 * ms, runs idle(), and fails once ms have passed without done becoming true.
	 */
	private void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}

	private File adImage(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/adimage/" + name);
	}

	/**
	 * The tab screen on its first run. The tiles are laid out before any ad is stored; the re-layout after the
	 * theme thumbnail finds the stored list and starts the rolling ad on ad 101, before the member id and the
	 * images have arrived. Then the tile pauses and resumes (the user back on the list): rolling restarts with
	 * the member id on the next ad, 102.
	 */
	private MxLockMainTabActivity firstRun() throws Exception {
		tabs = Robolectric.buildActivity(MxLockMainTabActivity.class).setup();
		// The first run is done when the member id is stored, ad 101 is counted as shown, and all
		// three images are written with content.
		waitFor("the first run", 10000, () -> DevicePreferences.restore(app, "mid") != null && shownAds().contains("101")
				&& adImage("ad101_3.jpg").length() > 0 && adImage("ad102_3.jpg").length() > 0 && adImage("ad103_3.jpg").length() > 0);
		MxLockMainTabActivity tab = tabs.get();
		// Pause then resume the tile, as when the user comes back to the list.
		tab.stoptEcoreCP();
		tab.startEcoreCP();
		waitFor("the next ad", 5000, () -> "ad102_3.jpg".equals(shown(tab.getEcoreCPImageView())));
		return tab;
	}

	private List<String> requests(String command) {
		List<String> found = new ArrayList<String>();
		for (String r : server.requests()) {
			if (r.contains("COMMAND=" + command)) {
				found.add(r);
			}
		}
		return found;
	}

	private List<String> storedAds() {
		return ads("SELECT idx FROM adlist ORDER BY idx");
	}

	/** The ads counted as shown (mile 1). */
	private List<String> shownAds() {
		return ads("SELECT idx FROM adlist WHERE mile = 1 ORDER BY idx");
	}

	/** Ad ids from the ad table, read on a connection of its own. */
	private List<String> ads(String query) {
		// A read-only connection of its own, closed here, so the app's handle on the same file is
		// left alone.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("adlist1.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> idx = new ArrayList<String>();
		Cursor c = db.rawQuery(query, null);
		while (c.moveToNext()) {
			idx.add(c.getString(0));
		}
		c.close();
		db.close();
		return idx;
	}

	/** The image the rolling ad view shows: the file name of its URI. */
	private static String shown(View ecore) {
		// The view keeps its image URI in a private field; null before any image is set.
		Uri uri = ReflectionHelpers.getField(ecore, "mUri");
		return uri == null ? null : uri.getLastPathSegment();
	}

	private static ViewGroup tile(GridView grid, int slot) {
		for (int i = 0; i < grid.getCount(); i++) {
			if (((ThemeGridList.ThemeInfo) grid.getItemAtPosition(i)).type == slot) {
				// getChildAt counts only visible children, so the adapter position is shifted by
				// the first visible one. Returns null when no item has that slot.
				return (ViewGroup) grid.getChildAt(i - grid.getFirstVisiblePosition());
			}
		}
		return null;
	}

	@Test
	public void firstRunRegistersTheMemberStoresAdsAndFillsTheKoreanTiles() throws Exception {
		MxLockMainTabActivity tab = firstRun();
		assertEquals("1001", DevicePreferences.restore(app, "mid"));
		List<String> all = server.requests();
		// The member id is checked before a new member is registered.
		assertTrue(all.indexOf(requests("GET_MID_CHECK").get(0)) < all.indexOf(requests("INS_NEW_MEMBER").get(0)));
		// One list request only, for media 1, even though the tiles re-layout.
		assertEquals(List.of("GET /main.jsp?COMMAND=GET_MAIN_AD_LIST&MEDIA=1"), requests("GET_MAIN_AD_LIST"));
		assertEquals(List.of("101", "102", "103"), storedAds());
		assertEquals(List.of("Fit the falling blocks & clear lines"), ads("SELECT desc FROM adlist WHERE idx = 101"));

		// slot 8 rolls the costperlib ad (its image decoded from storage), slot 9 holds the Cauly native ad
		View ecore = tab.getEcoreCPImageView();
		assertNotNull(((ImageView) ecore).getDrawable());
		GridView grid = (GridView) tab.getLocalActivityManager().getActivity("mytheme").findViewById(R.id.GridView);
		assertSame(tile(grid, TiaAdNative.AD_SLOT0), ecore.getParent());
		ViewGroup slot1 = tile(grid, TiaAdNative.AD_SLOT1);
		assertTrue(slot1.getChildAt(slot1.getChildCount() - 1) instanceof CaulyNativeAdView);
		assertEquals(View.GONE, slot1.findViewById(R.id.grid_item_image).getVisibility());
	}

	@Test
	public void rollingAdChangesEvery20sReportsTheShownListAndStopsWhilePaused() throws Exception {
		MxLockMainTabActivity tab = firstRun();
		View ecore = tab.getEcoreCPImageView();
		long second = System.currentTimeMillis();
		// 20 s on, the last unshown ad: the three shown are reported and the list is fetched again
		waitFor("the third ad", 25000, () -> "ad103_3.jpg".equals(shown(ecore)));
		// 19 s, not 20, leaves slack for polling and clock steps in the 20 s period.
		assertTrue(System.currentTimeMillis() - second >= 19000);
		waitFor("the refetch", 5000, () -> requests("GET_MAIN_AD_LIST").size() == 2);
		// The shown ids are joined with @@, together with the member id.
		assertEquals(List.of("GET /main.jsp?COMMAND=INS_MAIN_CPM&ALIST=101@@102@@103&MID=1001"), requests("INS_MAIN_CPM"));

		// the tile pauses: nothing rolls for a full period
		tab.stoptEcoreCP();
		long stopped = System.currentTimeMillis();
		// 21 s is more than one 20 s period, so a rolling tick would have had its chance.
		waitFor("a full period", 22000, () -> System.currentTimeMillis() - stopped > 21000);
		assertEquals("ad103_3.jpg", shown(ecore));
	}

	@Test
	public void clickReportsAndOpensTheStoreThenInstallAndRunAreReported() throws Exception {
		String weather = "com.example.ad.weather"; // ad 102
		View ecore = firstRun().getEcoreCPImageView();
		ecore.performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(McoreCPI.class.getName(), started.getComponent().getClassName());
		assertEquals(102, started.getIntExtra("aid", 0));
		assertEquals(weather, started.getStringExtra("package_name"));
		assertEquals("1001", started.getStringExtra("mid"));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + weather, store.getDataString());
		// a second click is reported again (the server answers RESP_015) but starts no second watch
		ecore.performClick();
		// The click is reported again, but no second watch service is started.
		assertNull(shadowOf(app).getNextStartedService());
		waitFor("two click reports", 5000, () -> requests("INS_MAIN_CPC").size() == 2);
		assertEquals("GET /main.jsp?COMMAND=INS_MAIN_CPC&AID=102&MEDIA=1&MID=1001", requests("INS_MAIN_CPC").get(0));

		// the system: the service runs, the advertised app is installed, then the user opens it
		cpi = Robolectric.buildService(McoreCPI.class, started).create().startCommand(0, 1);
		PackageInfo installed = new PackageInfo();
		installed.packageName = weather;
		shadowOf(app.getPackageManager()).installPackage(installed);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", weather, null)));
		waitFor("the install report", 5000, () -> requests("INS_MAIN_CPI").size() == 1);
		assertEquals("GET /main.jsp?COMMAND=INS_MAIN_CPI&AID=102&MEDIA=1&MID=1001", requests("INS_MAIN_CPI").get(0));
		// The installed ad 102 leaves the stored list.
		assertEquals(List.of("101", "103"), storedAds());
		// No run report yet: the app is installed but not running.
		assertTrue(requests("INS_MAIN_CPE").isEmpty());

		ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
		running.processName = weather;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(running));
		// Ten seconds of the main looper's delayed work, enough for the watch to look at the
		// running processes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor("the execution report", 5000, () -> requests("INS_MAIN_CPE").size() == 1);
		assertEquals("GET /main.jsp?COMMAND=INS_MAIN_CPE&AID=102&MEDIA=1&MID=1001", requests("INS_MAIN_CPE").get(0));
		assertTrue(shadowOf(cpi.get()).isStoppedBySelf());
	}

	@Test
	public void installWatchStartedTwiceReportsOnceAndARestartWithNoAdEnds() throws Exception {
		String weather = "com.example.ad.weather";
		Intent watch = new Intent(app, McoreCPI.class).putExtra("aid", 102).putExtra("package_name", weather)
				.putExtra("mid", "1001").putExtra("enable", false).putExtra("media", 1);
		// The same watch intent is delivered twice; the install must be reported once.
		cpi = Robolectric.buildService(McoreCPI.class, watch).create().startCommand(0, 1).startCommand(0, 2);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", weather, null)));
		waitFor("the install report", 5000, () -> requests("INS_MAIN_CPI").size() > 0);
		assertEquals(1, requests("INS_MAIN_CPI").size());

		// the system restarts the service with no intent: nothing is watched, and it ends cleanly
		ServiceController<McoreCPI> restarted = Robolectric.buildService(McoreCPI.class).create();
		// With a null intent the service watches nothing and asks not to be restarted.
		assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, 0, 3));
		restarted.destroy();
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void adRowTextIsSizedOnceForTheScreenDensity() {
		ListItemLayout row = new ListItemLayout(app);
		assertEquals(15f, row.getItemTitleView().getTextSize(), 0.01f); // 10 sp at 1.5x
	}

	@Test
	public void serverDownLeavesNoMemberNoAdsAndAnEmptyTile() throws Exception {
		// The server is gone before the screen is built, so every costperlib request fails.
		server.stop();
		tabs = Robolectric.buildActivity(MxLockMainTabActivity.class).setup();
		idle();
		// Two rounds: work the first round posts runs in the second.
		idle();
		// Pause and resume restart rolling with an empty list; the tile stays without an image.
		tabs.pause().resume();
		assertNull(DevicePreferences.restore(app, "mid"));
		assertTrue(storedAds().isEmpty());
		assertNull(((ImageView) tabs.get().getEcoreCPImageView()).getDrawable());
	}
}
