/*
 * Exercises the theme picker embedded as tab 0 of MxLockMainTabActivity, along with the older
 * picker activities, the theme web page and the lock-screen copy, against a StubServer. setUp
 * binds a real SupportService to its action and waits until catalogue version 2 has synced, so
 * catalogue tiles exist before any list opens. A theme is installed by adding a package and a
 * resolve entry for the THEME action to the shadow package manager. Applying one starts a
 * licence-check activity whose answer the test feeds back with receiveResult. PostingWebView
 * records what a WebView posts, and tearDown resets the static flags the tests set.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.syvalin.mxlock.webview.MxWebView;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.mmi.ThemeReflectBase;
import com.ralbetro.tialock.SupportService;
import com.ralbetro.tialock.SupportServiceHelper;
import com.ralbetro.tialock.SynchSuperviserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;

/** The theme list (tab 0 of the main screen): listing, apply behind the licence check, the catalogue's more list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemeListTest.PostingWebView.class)
public class ThemeListTest {
	/** The WebView engine's part: a post is kept. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so the last post can be read after the activity has made it; each post
		 * overwrites both values.
		 */
		static String postedUrl, postedBody;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			postedUrl = url;
			// Decoded with the platform default charset.
			postedBody = new String(body);
		}
	}

	/**
	 * Tile type codes, as ThemeInfo.type reports them, for the more tile and the more-back tile.
	 */
	static final int MORE = 1, MORE_BACK = 2;
	static final String RAIN = "com.syvalin.mxlock.theme.rain", SNOW = "com.syvalin.mxlock.theme.snow";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private MxLockMainTabActivity host;

	/** The system's part: the stand-in server, the support service (it syncs the catalogue) bound by its action. */
	@Before
	public void setUp() throws Exception {
		server = TestHosts.startServer(app);
		// Built without a bind, then its binder is returned for any bindService on the
		// SERVICE_SUPPORT action in this package; the service's sync then fills the catalogue.
		SupportService service = Robolectric.buildService(SupportService.class).create().get();
		Intent bind = new Intent(SupportServiceHelper.SERVICE_SUPPORT).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SupportService.class), service.onBind(bind));
		// Polls for synced data of version 2 until it appears or waitFor gives up.
		waitFor(() -> {
			SynchSuperviserHelper.SynchData d = SynchSuperviserHelper.getCurrentSynchData(app);
			return d != null && d.ver == 2;
		});
		// Runs after the sync and before any tab host embeds its child screens.
		TestHosts.allowEmbeddedActivities();
	}

	@After
	public void tearDown() {
		server.stop();
		// These statics outlive the test, so they are reset here to keep them from leaking into
		// the next one.
		ThemeGridList.STARTMODE_MOREPAGE = false;
		MxLockScreenLockActivity.isThemeChange = false;
	}

	/**
	 * Makes a theme visible in two ways: as an installed package carrying the given metadata, and
	 * as the resolve result for the THEME action with the DEFAULT category. That result's activity
	 * is pkg + ".MxTheme", for example com.syvalin.mxlock.theme.snow.MxTheme, and its label is the
	 * non-localized label.
	 */
	private void installTheme(String pkg, String label, Bundle meta) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// meta may be null for a theme without flags; the apply tests put securityTheme or
		// requestVersion here.
		pi.applicationInfo.metaData = meta;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".MxTheme";
		ri.activityInfo.applicationInfo = pi.applicationInfo;
		ri.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.syvalin.mxlock.THEME").addCategory(Intent.CATEGORY_DEFAULT), ri);
	}

	private ThemeGridList openList(Intent intent) {
		// Keeps the host so that list() can fetch the embedded child, which an apply may replace.
		host = Robolectric.buildActivity(MxLockMainTabActivity.class, intent).setup().get();
		idle();
		return list();
	}

	private ThemeGridList list() {
		// Looked up by its embedded id on each call rather than cached, because an apply can
		// recreate it.
		return (ThemeGridList) host.getLocalActivityManager().getActivity("mytheme");
	}

	private static GridView grid(Activity list) {
		return (GridView) list.findViewById(R.id.GridView);
	}

	private static List<String> tiles(Activity list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid(list).getAdapter().getCount(); i++) {
			ThemeGridList.ThemeInfo t = (ThemeGridList.ThemeInfo) grid(list).getAdapter().getItem(i);
			// Encodes a tile as its type, then ":package" if the package is non-empty, then
			// ":NEW". A type-0 snow tile that is not new gives "0:com.syvalin.mxlock.theme.snow",
			// and a tile with an empty package gives just its type.
			out.add(t.type + (t.packagename.isEmpty() ? "" : ":" + t.packagename) + (t.isNew ? ":NEW" : ""));
		}
		return out;
	}

	private static void tap(Activity list, int position) {
		// Passes a null view; the click is routed by position, and the id is set equal to the
		// position.
		grid(list).performItemClick(null, position, position);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs at most 200 rounds of a 50 ms sleep plus a looper idle, about 10 s, for work done
		// off the main thread; the final assert fails if the condition is still false.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	private static Button button(View v, String text) {
		// Depth-first search that returns the first Button whose text equals text, or null if
		// there is none.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	private boolean startedService(Class<?> c) {
		// Drains the started-service queue while it looks, so a later call sees only services
		// started after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
				return true;
		return false;
	}

	/** Taps the theme at position, taps apply, and answers the licence check it starts as the theme would. */
	private Intent applyAnswering(int position, int licenceResult) {
		ThemeGridList list = list();
		tap(list, position);
		list.findViewById(R.id.apply_btn).performClick();
		Intent check = shadowOf(app).getNextStartedActivity();
		shadowOf(list).receiveResult(check, licenceResult, new Intent());
		idle();
		return check;
	}

	@Test
	public void listShowsMoreTileSelectedThemeAdsThenThemesAndATappedThemesDetail() {
		installTheme(RAIN, "MxLock Theme Rain", null);
		installTheme(SNOW, "MxLock Theme Snow", null);
		MxLockManager.setSelectPackage(app, SNOW);
		ThemeGridList list = openList(new Intent());

		// The selected snow theme sits second with type 6, ahead of the 9 and 8 tiles; the
		// unselected themes follow as type 0, the built-in one first. All six tiles are laid out
		// as grid children.
		assertEquals("[1, 6:" + SNOW + ", 9, 8, 0:com.syvalin.mxlock, 0:" + RAIN + "]", tiles(list).toString());
		assertEquals(6, grid(list).getChildCount());

		View detail = list.findViewById(R.id.theme_img_detail);
		// Position 4 is the built-in theme; tapping it shows its detail image, and cancel hides it
		// again.
		tap(list, 4);
		assertTrue(detail.isShown());
		assertNotNull(((BitmapDrawable) ((ImageView) detail).getDrawable()).getBitmap());
		list.findViewById(R.id.btn_cancel).performClick();
		assertFalse(detail.isShown());
	}

	@Test
	public void applyAfterLicenceOkStoresThemeTurnsLockOnAndOpensLockScreenWhenAdCloses() {
		Bundle meta = new Bundle();
		// With securityTheme true, the apply marks the lock as a security theme.
		meta.putBoolean("securityTheme", true);
		installTheme(SNOW, "MxLock Theme Snow", meta);
		ThemeGridList list = openList(new Intent());
		Intent check = applyAnswering(4, Activity.RESULT_OK);
		assertEquals("Licence_check", check.getAction());
		// The licence check is sent to the theme's own MxTheme activity.
		assertEquals(new ComponentName(SNOW, SNOW + ".MxTheme"), check.getComponent());
		assertEquals(SNOW, MxLockManager.getSelectPackage(app));
		// The stored name is the label without its "MxLock Theme " prefix.
		assertEquals("Snow", MxLockManager.getSelectTheme(app));
		assertTrue(MxLockManager.isSecurityTheme(app));
		assertTrue(MxLockManager.getEnabled(app));
		assertTrue(startedService(MxLockService.class));
		// After the apply the tab host's list is a new instance, with snow now shown as the
		// selected tile.
		assertNotSame(list, list());
		assertEquals("6:" + SNOW, tiles(list()).get(1));

		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		// While the ad dialog is showing, the lock screen has not been started yet; closing the
		// dialog starts it.
		assertNull(shadowOf(app).getNextStartedActivity());
		button(ad.getWindow().getDecorView(), "Close").performClick();
		idle();
		assertEquals(MxLockScreenLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedLicenceCheckOrATooOldAppLeavesTheThemeUnapplied() {
		Bundle meta = new Bundle();
		// A requested version above the app's own makes an OK licence answer end in an update
		// prompt instead of an apply.
		meta.putString("requestVersion", "9.0.0");
		installTheme(SNOW, "MxLock Theme Snow", meta);
		openList(new Intent());
		// A cancelled check leaves no dialog showing.
		applyAnswering(4, Activity.RESULT_CANCELED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		applyAnswering(4, Activity.RESULT_OK);
		assertEquals("com.syvalin.mxlock", MxLockManager.getSelectPackage(app));
		assertFalse(MxLockManager.getEnabled(app));
		assertFalse(startedService(MxLockService.class));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The prompt's positive button opens this app's store page.
		assertEquals("market://details?id=com.syvalin.mxlock", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void changeStartedFromTheLockScreenRestartsTheServiceWhenTheAdCloses() {
		installTheme(SNOW, "MxLock Theme Snow", null);
		// The lock is on and its service bound, as when the lock screen asks for a theme change.
		Intent svc = new Intent("com.example.android.apis.FOREGROUND").setClass(app, MxLockService.class);
		ServiceController<MxLockService> running = Robolectric.buildService(MxLockService.class, svc).create().startCommand(0, 0);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(svc,
				new ComponentName(app, MxLockService.class), running.get().onBind(svc));
		MxLockManager.setEnabled(app, true);
		MxLockManager.startService(app, true);
		openList(new Intent());
		// Marks the change as one that came from the lock screen; with it set, the tab host keeps
		// its list.
		MxLockScreenLockActivity.isThemeChange = true;
		applyAnswering(4, Activity.RESULT_OK);
		ThemeGridList list = list();
		assertEquals(SNOW, MxLockManager.getSelectPackage(app));
		assertSame(list, list()); // the tabs are not reset
		// Clears earlier starts, so startedService below sees only the restart that follows the ad
		// closing.
		shadowOf(app).clearStartedServices();
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close").performClick();
		idle();
		assertTrue(list.isFinishing());
		assertTrue(MxLockManager.getIsThemeChangeGoLockScreen(app));
		assertEquals(svc.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(startedService(MxLockService.class));
		// In this mode the lock screen is not started; the stored go-to-lock-screen flag is set
		// instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		MxLockManager.stopService(app, true);
		running.destroy();
	}

	/** The catalogue came from the stand-in server (ver 2); its newer entries carry a date ahead and show NEW. */
	@Test
	public void lockScreenNewThemeNoticeOpensTheMoreListWhoseTilesOpenTheStore() throws Exception {
		// Forest is in the catalogue and installed here, so it is absent from the more list below.
		installTheme("com.example.theme.forest", "MxLock Theme Forest", null);
		SharedPreferences base = DataManager.getSharedPreferences(app);
		// The sync stored 2 as the new-theme value, and the skipped value of 1 is lower, so the
		// notice is still shown on the overview.
		assertEquals(2, base.getInt("new_theme_exists", 0));
		base.edit().putInt("skip_new_theme", 1).commit(); // an older notice was skipped
		Activity lock = Robolectric.buildActivity(Activity.class).setup().get();
		TiaLockScreenOverView overView = new TiaLockScreenOverView(lock);
		lock.setContentView(overView.getView());
		idle();
		// The notice's apply button opens the tab screen with ACTION_THEME_CHANGE, and the list
		// then starts on its more page.
		overView.getView().findViewWithTag("noti_tag_newtheme").findViewById(R.id.apply_btn).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MxLockMainTabActivity.ACTION_THEME_CHANGE, open.getAction());

		ThemeGridList list = openList(open);
		assertEquals("[2:com.syvalin.mxlock.new_theme, 3:com.example.theme.ocean, 9, 8, 3:com.example.theme.sunset, "
				+ "3:com.example.theme.aurora:NEW, 3:com.example.theme.meadow:NEW]", tiles(list).toString());
		// Position 5 is aurora, a catalogue theme that is not installed, so tapping it opens its
		// store page.
		tap(list, 5);
		assertEquals("market://details?id=com.example.theme.aurora", shadowOf(app).getNextStartedActivity().getDataString());
		// Back leaves the more page so that the more tile is first again, and tapping that tile
		// returns to the more page with the back tile first.
		list.onBackPressed();
		idle();
		assertEquals(MORE, ((ThemeGridList.ThemeInfo) grid(list).getAdapter().getItem(0)).type);
		tap(list, 0);
		assertEquals(MORE_BACK, ((ThemeGridList.ThemeInfo) grid(list).getAdapter().getItem(0)).type);
	}

	@Test
	public void moreListWithEveryCatalogueThemeInstalledKeepsItsBackTile() {
		for (String name : new String[] { "ocean", "forest", "sunset", "aurora", "meadow" })
			installTheme("com.example.theme." + name, "MxLock Theme " + name, null);
		ThemeGridList list = openList(new Intent());
		tap(list, 0);
		// With every catalogue theme installed, only the back tile and the 9 and 8 tiles remain.
		assertEquals("[2:com.syvalin.mxlock.new_theme, 9, 8]", tiles(list).toString());
	}

	/** The older paged picker, with the built-in theme only (an installed theme's screenshot1 can't load here). */
	@Test
	public void olderPagedPickerSetsUpOnFirstStartAndAppliesAThemeFromItsPage() {
		// The main list is opened first. The older picker then applies its first-start defaults:
		// system lock on, wait time 10, the first-start flag cleared and the service started.
		openList(new Intent());
		ThemeListActivity old = Robolectric.buildActivity(ThemeListActivity.class, new Intent(app, ThemeListActivity.class)).setup().get();
		assertTrue(MxLockManager.getSystemLock(app));
		assertEquals(10, MxLockManager.getWaitTime(app));
		assertFalse(MxLockManager.getFirstStart(app));
		assertTrue(startedService(MxLockService.class));

		// Rabbit is the name of the built-in theme on the first page.
		assertEquals("Rabbit", ((TextView) old.findViewById(R.id.theme_name1)).getText().toString());
		old.findViewById(R.id.theme_img1).performClick();
		idle();
		old.findViewById(R.id.apply_btn).performClick();
		idle();
		Intent check = shadowOf(app).getNextStartedActivity();
		// Even the built-in theme is licence-checked through an MxTheme activity, here the one in
		// this app's own package.
		assertEquals(new ComponentName("com.syvalin.mxlock", "com.syvalin.mxlock.MxTheme"), check.getComponent());
		shadowOf(old).receiveResult(check, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("com.syvalin.mxlock", MxLockManager.getSelectPackage(app));
		assertEquals(app.getString(R.string.theme_apply_string), ShadowToast.getTextOfLatestToast());
	}

	/** Theme version requests: a minor part of two digits is the newer one. */
	@Test
	public void versionsCompareTheirMinorPartsAsNumbers() {
		ThemeListActivity old = Robolectric.buildActivity(ThemeListActivity.class, new Intent(app, ThemeListActivity.class)).setup().get();
		// For 1.10.0 against 1.9, the minor parts are compared as numbers, and 10 > 9 gives true;
		// compared as text, 1.10 would sort before 1.9. The same holds for the static checkVersion
		// with 1.10.2 and 1.9.5.
		assertTrue(old.checkVer("1.10.0", "1.9"));
		assertTrue(ReflectionHelpers.<Boolean>callStaticMethod(ThemeReflectBase.class, "checkVersion",
				ClassParameter.from(String.class, "1.10.2"), ClassParameter.from(String.class, "1.9.5")));
	}

	@Test
	public void olderListsMorePageWithEveryCatalogueThemeInstalledKeepsItsBackTile() {
		for (String name : new String[] { "ocean", "forest", "sunset", "aurora", "meadow" })
			installTheme("com.example.theme." + name, "MxLock Theme " + name, null);
		// The static flag makes the older list start on its more page.
		ThemeGridList_backup.STARTMODE_MOREPAGE = true;
		ThemeGridList_backup backup = Robolectric.buildActivity(ThemeGridList_backup.class,
				new Intent(app, ThemeGridList_backup.class)).setup().get();
		idle();
		assertEquals(3, grid(backup).getAdapter().getCount()); // the back tile and the two ad slots
	}

	@Test
	public void webPagePostsItsFieldsToTheIntentsUrlAndHandsStoreAndApkLinksToTheSystem() {
		// The page reads its target URL and its MID field from the Intent extras.
		String url = server.baseUrl() + "mx/app/Info.do?cmd=getUrl";
		MxWebView web = Robolectric.buildActivity(MxWebView.class,
				new Intent(app, MxWebView.class).putExtra("URL", url).putExtra("MID", "mid=APP_ID")).setup().get();
		assertEquals(url, PostingWebView.postedUrl);
		// The body is a form string: the MID extra with a leading &, a non-empty tid, then the
		// type, locale, market and lnapp fields as this environment gives them.
		assertTrue(PostingWebView.postedBody.matches("&mid=APP_ID&tid=.+&ttype=a&lng=en_US&market=D&lnapp=N"));

		WebView view = (WebView) web.findViewById(R.id.mxlock_webview);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A plain http link loads inside the view and keeps the page open.
		client.shouldOverrideUrlLoading(view, "http://themes.example/page2");
		assertEquals("http://themes.example/page2", shadowOf(view).getLastLoadedUrl());
		assertFalse(web.isFinishing());
		// A market link and then an .apk link each finish the page; the finishing flag is reset
		// between them so that the second link is checked on its own.
		client.shouldOverrideUrlLoading(view, "market://details?id=com.example.theme.ocean");
		assertTrue(web.isFinishing()); // handed to the system, the page closes
		shadowOf(web).resetIsFinishing();
		client.shouldOverrideUrlLoading(view, "http://themes.example/ocean.apk");
		assertTrue(web.isFinishing());
	}

	@Test
	public void olderListCopyAndLockScreenCopyOpenByExplicitIntent() {
		openList(new Intent());
		ThemeGridList_backup backup = Robolectric.buildActivity(ThemeGridList_backup.class,
				new Intent(app, ThemeGridList_backup.class)).setup().get();
		idle();
		// Only a lower bound of two tiles is checked for the older list copy.
		assertTrue(grid(backup).getAdapter().getCount() >= 2);

		Intent svc = new Intent("com.example.android.apis.FOREGROUND").setClass(app, MxLockService.class);
		ServiceController<MxLockService> running = Robolectric.buildService(MxLockService.class, svc).create().startCommand(0, 0);
		CopyOfMxLockScreenLockActivity copy = Robolectric.buildActivity(CopyOfMxLockScreenLockActivity.class,
				new Intent(app, CopyOfMxLockScreenLockActivity.class)).setup().windowFocusChanged(true).get();
		idle();
		// The lock copy puts a SmaxView as the first child of its tiacore container.
		assertTrue(((ViewGroup) copy.findViewById(R.id.tiacore)).getChildAt(0) instanceof SmaxView);
		// the renderer's first draw lifts the black cover; a drag across its overview dialog unlocks
		assertEquals(View.GONE, copy.findViewById(R.id.blackscreen).getVisibility());
		assertEquals(View.VISIBLE, copy.findViewById(R.id.base).getVisibility());
		Dialog overview = ShadowDialog.getLatestDialog();
		// The drag runs from x = 10 to x = width - 10 at y = 300, spanning nearly the whole screen
		// width.
		int w = app.getResources().getDisplayMetrics().widthPixels;
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			overview.dispatchTouchEvent(MotionEvent.obtain(0, a, a, a == MotionEvent.ACTION_DOWN ? 10 : w - 10, 300, 0));
		}
		idle();
		assertTrue(copy.isFinishing());
		// Destroys the service that was started for the lock copy.
		running.destroy();
	}
}
