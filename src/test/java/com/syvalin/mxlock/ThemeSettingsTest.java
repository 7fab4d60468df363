/*
 * Drives the main screen's theme setting tab under Robolectric, along with the sticker and frame
 * editors it leads to, and checks what each choice leaves in shared preferences and on the theme
 * views. openTab builds the tab activity and takes the embedded settings screen from its
 * LocalActivityManager, either binding a real SupportService or declaring the bind impossible.
 * click, choose and touch play list taps, dialog picks and multi-pointer gestures. connect
 * attaches a theme view the way the lock screen would. When the support service is used, its
 * AsyncTask work queues on a paused executor, and the test releases it in rounds with a
 * main-looper idle after each.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.mmi.ThemeViewBase;
import com.ralbetro.tialock.MoveMarketDialog;
import com.ralbetro.tialock.SupportService;
import com.ralbetro.tialock.SupportServiceHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** The theme setting tab (tab 1 of the main screen): list items, the sponsored entry, and the Pororo decoration. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by tests that start the stub promotion server; tearDown stops it.
	 */
	private StubServer server;
	/**
	 * Created only by openTabWithSupportService; tearDown cancels its timer.
	 */
	private SupportService support;
	// background work runs when the test lets it, so the support service's steps come in a known order
	private final PausedExecutorService background = new PausedExecutorService();

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		// shutdownNow drops any queued tasks the test never released, so they cannot run after it.
		background.shutdownNow();
		if (support != null) { // its minute timer outlives the service
			((Timer) ReflectionHelpers.getField(support, "mUpdateTimer")).cancel();
		}
	}

	/** The main screen opened on the theme setting tab; support = the service the system binds it to, or none. */
	static MxThemeSettings openTab(SupportService support) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestHosts.allowEmbeddedActivities();
		Intent bind = new Intent(SupportServiceHelper.SERVICE_SUPPORT).setPackage(app.getPackageName());
		// With no service, the bind action is declared unbindable, so the tab's bind fails and it
		// runs without support; otherwise the bind intent is routed to the given service's own
		// binder.
		if (support == null) {
			shadowOf(app).declareActionUnbindable(SupportServiceHelper.SERVICE_SUPPORT);
		} else {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SupportService.class), support.onBind(bind));
		}
		// The intent action opens the tab activity straight on the theme tab; setup runs it
		// through create, start and resume, so the embedded settings activity exists when it
		// returns.
		MxLockMainTabActivity tab = Robolectric.buildActivity(MxLockMainTabActivity.class,
				new Intent(MxLockMainTabActivity.ACTION_THEME_SETTING)).setup().get();
		// The embedded activity is fetched by its id in the tab host.
		return (MxThemeSettings) tab.getLocalActivityManager().getActivity("themesetting");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(PreferenceActivity screen, String key) {
		// Idling first lets queued main-thread work add or remove preferences before the rows are
		// counted.
		idle();
		ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The adapter index of the matching row is the position performItemClick needs.
			if (key.equals(((Preference) items.getItem(i)).getKey())) {
				screen.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		// Reached only when no row carries the key.
		fail(key + " is not on the screen");
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Picks row `pick` in the open list dialog and confirms; returns the row that was checked when it opened. */
	private static int choose(int pick) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.listView);
		// Read before the click, so the result shows what the dialog pre-selected from the saved
		// value rather than the new pick.
		int checked = list.getCheckedItemPosition();
		list.performItemClick(null, pick, 0);
		// The OK button confirms the pick; the tests read the stored value only after it.
		dialog.findViewById(R.id.btn_ok).performClick();
		return checked;
	}

	/** A touch event with one pointer per (x, y) pair. */
	static void touch(View v, int action, float... xy) {
		// Values are taken in pairs, so xy = {0, 0, 100, 0} gives two pointers with ids 0 and 1 at
		// (0,0) and (100,0); an odd trailing value is dropped by the integer division.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down and event times are both 0, pressure and size are 1, and the action may carry a
		// pointer index, as ACTION_POINTER_DOWN shifted by ACTION_POINTER_INDEX_SHIFT does.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** What ThemeViewConnector does with a theme view class (Connect(activity), which runs onCreate, then onResume); waits for its images. */
	static <T extends ThemeViewBase> T connect(T view) throws Exception {
		// A plain activity stands in as host; Connect is reached through getDeclaredMethod and
		// setAccessible, so its access level does not matter.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Method connect = ThemeViewBase.class.getDeclaredMethod("Connect", Object.class);
		connect.setAccessible(true);
		connect.invoke(view, host);
		host.setContentView(view.getView());
		view.onResume();
		ViewGroup images = (ViewGroup) view.getView().findViewById(R.id.image);
		// Images are decoded off the main thread, so this polls up to 100 times at 20 ms, about 2
		// s, until the image container gains a child; views with no R.id.image container skip the
		// wait.
		for (int i = 0; i < 100 && images != null && images.getChildCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		// One more idle delivers anything the last decode posted.
		idle();
		return view;
	}

	private MxThemeSettings openTabWithSupportService() throws Exception {
		// From here on, AsyncTasks queue on the paused executor instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(background);
		support = Robolectric.buildService(SupportService.class).create().get();
		MxThemeSettings settings = openTab(support);
		// The sponsored entry is absent until the background steps have run.
		assertNull(settings.findPreference("preference_applift"));
		for (int i = 0; i < 3; i++) { // the advertising id lookup, then the promotion fetch, then banners and beacon
			// runAll runs only what is queued so far, and idle then delivers the results that
			// queue the next step.
			background.runAll();
			idle();
		}
		return settings;
	}

	@Test
	public void listItemsOpenWithCurrentValueAndMirrorTheChoiceIntoThemePrefs() throws Exception {
		MxThemeSettings settings = openTab(null);
		SharedPreferences theme = DataManager.getThemeSharedPreferences(settings);
		click(settings, "mx_list_effecttype");
		// The effect list opens with row 0 checked; picking row 1 stores the string "null".
		assertEquals(0, choose(1));
		assertEquals("null", theme.getString("mx_list_effecttype", null));
		click(settings, "mx_list_background_slide");
		assertEquals(0, choose(2));
		assertEquals("10", theme.getString("mx_list_background_slide", null));
		// Reopening the same list shows row 2 checked, so the dialog reads back the value it just
		// stored.
		click(settings, "mx_list_background_slide");
		assertEquals(2, choose(2));

		// mx_check_sound is not on the screen until a touch effect is chosen; picking row 1 stores
		// that effect's asset path, and the option then appears.
		assertNull(settings.findPreference("mx_check_sound"));
		click(settings, "mx_list_toucheffecttype");
		assertEquals(0, choose(1));
		assertEquals("theme/toucheffect/screenbreak.smax", theme.getString("mx_list_toucheffecttype", null));
		assertNotNull(settings.findPreference("mx_check_sound"));
	}

	@Test
	public void sponsoredEntryAppearsWithAppliftDataAndLeadsToTheStorePage() throws Exception {
		server = TestHosts.startServer(app);
		MxThemeSettings settings = openTabWithSupportService();
		assertEquals("Sky Runner", settings.findPreference("preference_applift").getTitle());

		click(settings, "preference_applift");
		// The dialog keeps its web view in a private field, so it is read by name.
		WebView web = ReflectionHelpers.getField((MoveMarketDialog) ShadowDialog.getLatestDialog(), "mWebView");
		String clickUrl = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "applift/click?store_id=com.example.promo.runner", clickUrl);
		// playing the web view: the click URL redirects to a store link
		HttpURLConnection conn = (HttpURLConnection) new URL(clickUrl).openConnection();
		// Redirects are not followed, so the Location header can be handed to the web view client
		// as the next URL, as a real web view would.
		conn.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, conn.getHeaderField("Location"));
		// The client turns the market link into an ACTION_VIEW activity start.
		Intent store = next();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.promo.runner", store.getDataString());
	}

	/** A store page that loads twice with no redirect the app sees: 5 s after the last load, that page is opened. */
	@Test
	public void storePageLoadedTwiceOpensTheLastPageLoaded() throws Exception {
		server = TestHosts.startServer(app);
		click(openTabWithSupportService(), "preference_applift");
		WebView web = ReflectionHelpers.getField((MoveMarketDialog) ShadowDialog.getLatestDialog(), "mWebView");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Two finished loads with no override between them; the second URL is the one expected to
		// open.
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, "https://store.example/apps/details?id=com.example.promo.runner");
		Intent opened = null;
		// Polls up to 100 times at 100 ms, about 10 s, which leaves room over the dialog's 5 s
		// wait.
		for (int i = 0; i < 100 && (opened = next()) == null; i++) {
			Thread.sleep(100); // the dialog's timer runs on its own thread
			idle();
		}
		assertEquals("https://store.example/apps/details?id=com.example.promo.runner", opened.getDataString());
	}

	@Test
	public void sponsoredEntryStaysHiddenWhileThePromotionServerIsDown() throws Exception {
		// The server is started and stopped at once, so the promotion fetch finds nothing
		// listening and the entry never appears.
		TestHosts.startServer(app).stop();
		assertNull(openTabWithSupportService().findPreference("preference_applift"));
	}

	@Test
	public void pororoStickerIsChosenPlacedSavedAndShownOnTheThemeForeground() throws Exception {
		// Each step starts the next screen by intent; next() takes that intent, and a fresh
		// activity is built from it because Robolectric does not launch it.
		click(openTab(null), "list_pororo");
		Robolectric.buildActivity(PororoPreferenceList.class, next()).setup().get().getListView().performItemClick(null, 1, 0);
		PororoGridList grid = Robolectric.buildActivity(PororoGridList.class, next()).setup().get();
		((GridView) grid.findViewById(R.id.GridView)).performItemClick(null, 1, 0);
		// without the Pororo TV app each tap offers its store page
		((TeemoDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
		// getNextStartedActivity consumes the intent, so the following next() returns the detail
		// screen's intent.
		assertEquals("market://details?id=kr.co.iconix.pororotv", next().getDataString());
		grid.findViewById(R.id.btn_ok).performClick();

		PororoDetail detail = Robolectric.buildActivity(PororoDetail.class, next()).setup().get();
		idle();
		ShadowDialog.getLatestDialog().dismiss(); // the sticker hint
		View sticker = detail.findViewById(R.id.sticker);
		// The drag from 10,10 to 40,50 moves the sticker 30 across and 40 down; the second pointer
		// at 100,0, spread to 120,0, widens the pinch from 100 to 120.
		touch(sticker, MotionEvent.ACTION_DOWN, 10, 10);
		touch(sticker, MotionEvent.ACTION_MOVE, 40, 50);
		touch(sticker, MotionEvent.ACTION_UP, 40, 50);
		touch(sticker, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0);
		touch(sticker, MotionEvent.ACTION_MOVE, 0, 0, 120, 0);
		FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) sticker.getLayoutParams();
		assertEquals(20, placed.leftMargin); // moved 30, then grown by 20 about its centre
		// Half of the 20 px growth comes off each margin: 30 − 10 = 20 across and 40 − 10 = 30
		// down.
		assertEquals(30, placed.topMargin);
		detail.findViewById(R.id.apply_btn).performClick();
		// Apply returns to the list screen.
		assertEquals(PororoPreferenceList.class.getName(), next().getComponent().getClassName());

		SharedPreferences pororo = DataManager.getSharedPreferences(app, PororoScreen.PORORO_SHAREDPREFERENCES);
		// Grid row 1 is saved as sticker type 1.
		assertEquals(1, pororo.getInt(PororoScreen.PORORO_TYPE_STICKER, -1));
		// The foreground view reads the same preferences, so the sticker's margin and width on
		// screen must equal the saved ones.
		View shown = connect(new ThemeForegroundView()).getView().findViewById(R.id.sticker);
		assertTrue(shown.isShown());
		FrameLayout.LayoutParams onScreen = (FrameLayout.LayoutParams) shown.getLayoutParams();
		assertEquals(pororo.getInt(PororoScreen.PORORO_STICKER_X, -1), onScreen.leftMargin);
		assertEquals(pororo.getInt(PororoScreen.PORORO_STICKER_WIDTH, -1), onScreen.width);
	}

	@Test
	public void photoUnderAPororoFrameIsMovedSavedAndPlacedByTheThemeBackground() throws Exception {
		// A 64 by 48 photo and image_count 1 give the editor and the background one photo to show
		// under the frame.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(app.getFilesDir(), "livephoto0.jpg"));
		DataManager.getThemeSharedPreferences(app).edit().putInt("image_count", 1).commit();
		// Opens the editor directly on frame 20, bypassing the list and grid screens.
		Intent frame = new Intent(app, PororoDetail.class).setType(PororoGridList.TYPE_FRAME).putExtra(PororoGridList.SELECT_INDEX, 20);
		PororoDetail detail = Robolectric.buildActivity(PororoDetail.class, frame).setup().get();
		idle();
		ShadowDialog.getLatestDialog().dismiss(); // the photo hint
		View photo = ((ViewGroup) detail.findViewById(R.id.background_view)).getChildAt(0);
		// The drag moves the photo 20 across and 15 down.
		touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
		touch(photo, MotionEvent.ACTION_MOVE, 30, 25);
		touch(photo, MotionEvent.ACTION_UP, 30, 25);
		detail.findViewById(R.id.apply_btn).performClick();

		SharedPreferences pororo = DataManager.getSharedPreferences(app, PororoScreen.PORORO_SHAREDPREFERENCES);
		// Applying saves the frame index and sets the edited flag.
		assertEquals(20, pororo.getInt(PororoScreen.PORORO_TYPE_FRAME, -1));
		assertTrue(pororo.getBoolean(PororoScreen.PORORO_IMAGE_EDIT, false));
		View background = connect(new ThemeBackgroundView()).getView();
		assertTrue(((ViewGroup) background.findViewById(R.id.frame)).getChildAt(0).findViewById(R.id.frame).isShown());
		View shown = ((ViewGroup) background.findViewById(R.id.image)).getChildAt(0);
		int x = ((FrameLayout.LayoutParams) shown.getLayoutParams()).leftMargin;
		// The shown margin equals the saved x, and x > 0 rules out a position that was never set.
		assertEquals(pororo.getInt(PororoScreen.PORORO_IMAGE_X, -1), x);
		assertTrue(x > 0);
	}

	@Test
	public void okWithNothingChosenClearsTheSavedSticker() throws Exception {
		SharedPreferences pororo = DataManager.getSharedPreferences(app, PororoScreen.PORORO_SHAREDPREFERENCES);
		// Sticker 3 starts saved, so the grid opens with it selected.
		pororo.edit().putInt(PororoScreen.PORORO_TYPE_STICKER, 3).commit();
		PororoGridList grid = Robolectric.buildActivity(PororoGridList.class,
				new Intent(app, PororoGridList.class).setType(PororoGridList.TYPE_STIKER)).setup().get();
		((GridView) grid.findViewById(R.id.GridView)).performItemClick(null, 3, 0); // untaps the saved one
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick(); // no Pororo TV, thanks
		// OK with nothing selected brings up a confirmation; accepting it clears the saved type.
		grid.findViewById(R.id.btn_ok).performClick();
		((TeemoDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
		// The default 0 differs from the expected -1, so a missing key cannot pass.
		assertEquals(-1, pororo.getInt(PororoScreen.PORORO_TYPE_STICKER, 0));
		assertEquals(PororoPreferenceList.class.getName(), next().getComponent().getClassName());
	}
}
