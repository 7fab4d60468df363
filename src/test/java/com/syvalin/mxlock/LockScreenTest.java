/*
 * Drives the lock screen activity that LockServiceTest.screenOff yields, and checks unlocking, the
 * PIN and pattern gate, the quick menu, the notice cards, hardware keys and the events handed to
 * the theme content. LockServiceTest.reset runs before each test, and startLock provides the
 * service, which is started at most once per test. Touches and clicks reach the screen through the
 * overview dialog's decor view, while key events go to the other showing dialog. Results are read
 * from the next started activity intent, the latest toast, the finishing state, stored preferences
 * and the content view's mEvents list.
 */
package com.syvalin.mxlock;

import static com.syvalin.mxlock.LockServiceTest.app;
import static com.syvalin.mxlock.LockServiceTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralbetro.copier_lib.core.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The lock screen: unlock, the PIN and pattern gate, the quick menu, notices, keys and events to the content. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	/**
	 * Kept across lockAgain so one service serves every screen in a test; a test may set it before
	 * lockUp to configure the content first.
	 */
	private MxLockService service;
	private ActivityController<MxLockScreenLockActivity> controller;
	private MxLockScreenLockActivity lock;

	@Before
	public void setUp() throws Exception {
		LockServiceTest.reset();
	}

	/**
	 * Starts the service only when there is none, then takes a fresh controller and activity from
	 * a new screen-off, replacing the previous ones.
	 */
	private void lockUp() {
		if (service == null) {
			service = LockServiceTest.startLock();
		}
		controller = LockServiceTest.screenOff();
		lock = controller.get();
	}

	/** The system ends the finished lock screen; the next screen-off opens a new one. */
	private void lockAgain() {
		// The old activity is taken through pause, stop and destroy before the next screen-off, so
		// lock then refers to the new screen.
		controller.pause().stop().destroy();
		lockUp();
	}

	/** The overview panel's dialog (the built-in theme has a background view), or the home-key locker that gets the keys. */
	private static Dialog dialog(boolean overlay) {
		// Scans every dialog shown so far and keeps the last one still showing whose TeemoDialog
		// type matches overlay; the result is null when none matches.
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && (d instanceof TeemoDialog) == overlay) {
				found = d;
			}
		}
		return found;
	}

	private static View panel() {
		return dialog(true).getWindow().getDecorView();
	}

	/** A drag across the lock screen; the overview dialog hands its touches to the renderer. */
	private static void drag() {
		// DOWN lands 10 px from the left edge and MOVE and UP land 10 px from the right, all at y
		// 300, so the finger crosses almost the full display width.
		int w = app.getResources().getDisplayMetrics().widthPixels;
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			dialog(true).dispatchTouchEvent(MotionEvent.obtain(0, a, a, a == MotionEvent.ACTION_DOWN ? 10 : w - 10, 300, 0));
		}
		idle();
	}

	private static void click(int id) {
		panel().findViewById(id).performClick();
		idle();
	}

	private static void openMenu() {
		// The menu button gets raw DOWN and UP events at its local point (5, 5) rather than
		// performClick.
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			panel().findViewById(R.id.menu_btn).dispatchTouchEvent(MotionEvent.obtain(0, a, a, 5, 5, 0));
		}
		idle();
	}

	/**
	 * Robolectric hands out each started activity once and returns null when none is left, which
	 * the tests use to assert that nothing was started.
	 */
	private static Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	// unlock

	@Test
	public void dragUnlocksWithoutSecurity() {
		lockUp();
		assertFalse(lock.isFinishing());
		drag();
		assertTrue(lock.isFinishing());
	}

	@Test
	public void securityThemeRunsEachCommandTargetThenUnlocksOrToastsMissingApp() {
		MxLockManager.setIsSecurityTheme(app, true);
		lockUp();
		// With activity checking on, an intent no installed activity resolves fails to start, so
		// target 4 finds no dialer and only the toast appears.
		shadowOf(app).checkActivities(true); // no dialer installed
		lock.FSComUnLockEvent(new String[] { "UNLOCK", "4" });
		assertEquals("Not Found Call Application", ShadowToast.getTextOfLatestToast());
		shadowOf(app).checkActivities(false);
		// Each row holds the command's target, the expected intent action and the expected data
		// string, or null when the data is not checked. A package name opens with ACTION_MAIN when
		// it is this app's own package and goes to its store page when it is absent.
		String[][] targets = {
				{ "0", Intent.ACTION_VIEW, "content://contacts/people" }, { "1", Intent.ACTION_SEND, null },
				{ "2", "android.media.action.STILL_IMAGE_CAMERA", null }, { "3", Intent.ACTION_VIEW, "http://www.google.com" },
				{ "4", Intent.ACTION_DIAL, "tel:" }, { "5", Intent.ACTION_MAIN, null },
				{ "6", Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() },
				{ "7", MediaStore.INTENT_ACTION_MUSIC_PLAYER, null }, { "8", Settings.ACTION_SETTINGS, null },
				{ "9", Intent.ACTION_VIEW, "content://com.android.calendar/time/" }, { "10", Intent.ACTION_SEND, null },
				{ "com.syvalin.mxlock", Intent.ACTION_MAIN, null },
				{ "com.example.absent", Intent.ACTION_VIEW, "market://details?id=com.example.absent" } };
		for (String[] t : targets) {
			lock.FSComUnLockEvent(new String[] { "UNLOCK", t[0] });
			idle();
			Intent i = next();
			assertEquals(t[0], t[1], i.getAction());
			if (t[2] != null) {
				assertEquals(t[0], t[2], i.getDataString());
			}
			// The activity is not recreated between rows, so this holds from the first unlock on;
			// each row is still checked for having started its intent.
			assertTrue(lock.isFinishing());
		}

		// an image viewer whose package has no launcher: the media store's image list instead
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "com.example.viewer.View";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("image/*"), viewer);
		lock.FSComUnLockEvent(new String[] { "UNLOCK", "6" });
		idle();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), next().getDataString());
	}

	// PIN and pattern gate

	private static void securityOn(int status, String code) {
		// The status selects PIN or pattern, and the code is the string the gate compares the
		// entry against.
		MxLockManager.setCustomSecurityEnable(app, true);
		MxLockManager.setCustomSecurityStatus(app, status);
		MxLockManager.setCustomSecurityStringValue(app, code);
	}

	private static void pin(String digits) {
		for (char ch : digits.toCharArray()) {
			// Keypad button ids are looked up by name, e.g. digit 7 as pin_numberbtn_7; each press
			// is clicked on the panel and followed by idle.
			click(app.getResources().getIdentifier("pin_numberbtn_" + ch, "id", app.getPackageName()));
		}
	}

	@Test
	public void pinGateRunsQueuedMenuActionOnlyOnRightCode() {
		securityOn(MxLockManager.CUSTOM_SECURITY_PINCODE, "1234");
		lockUp();
		// With the gate on, the call button shows the keypad and starts nothing; the dial action
		// waits until the right code is entered.
		click(R.id.menu_call);
		assertTrue(panel().findViewById(R.id.pin_numberbtn_0).isShown());
		assertNull(next());

		// One wrong digit gives the mismatch toast, starts nothing and leaves the screen locked.
		pin("1235");
		assertEquals(app.getString(R.string.pincode_notmatching), ShadowToast.getTextOfLatestToast());
		assertNull(next());
		assertFalse(lock.isFinishing());

		pin("1234");
		assertEquals(Intent.ACTION_DIAL, next().getAction());
		assertTrue(lock.isFinishing());
	}

	/** Dots are numbered 1-9 row by row; the view hit-tests the finger while it draws. */
	private static void trace(TeemoBasePatternView view, int... dots) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		int size = Math.min(view.getWidth(), view.getHeight());
		for (int i = 0; i < dots.length; i++) {
			int d = dots[i] - 1;
			// The dots fill a square of side size, centred in the view, with centres at a third of
			// size apart. For a 300x400 view: size 300, vertical offset 50, and dot 4 (d 3: column
			// 0, row 1) is at x 0+0+50 = 50 and y 50+100+50 = 200.
			float x = (view.getWidth() - size) / 2 + size / 3 * (d % 3) + size / 6;
			float y = (view.getHeight() - size) / 2 + size / 3 * (d / 3) + size / 6;
			view.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			view.draw(canvas);
		}
		// The final UP ends the stroke; its position does not matter because no dot is drawn after
		// it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, dots.length, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	@Test
	public void patternGateOpensOnDragAndUnlocksOnRightPattern() {
		securityOn(MxLockManager.CUSTOM_SECURITY_PATTERN, "123");
		lockUp();
		// With the pattern gate on, a drag opens the gate instead of unlocking.
		drag();
		assertFalse(lock.isFinishing());
		ViewGroup main = (ViewGroup) panel().findViewById(R.id.main_layout);
		TeemoBasePatternView gate = (TeemoBasePatternView) main.getChildAt(main.getChildCount() - 1); // added last
		assertTrue(gate.isShown());

		// Dots 1, 4, 7 form the left column, not the stored 1-2-3 row, so the screen stays locked.
		trace(gate, 1, 4, 7);
		assertEquals(app.getString(R.string.pattern_notmatching), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());

		trace(gate, 1, 2, 3);
		assertTrue(lock.isFinishing());
	}

	// quick menu

	@Test
	public void menuButtonsSendTheirIntentAndUnlock() {
		// Each pair is a menu button id and the action of the intent it should start.
		Object[][] buttons = { { R.id.menu_call, Intent.ACTION_DIAL }, { R.id.menu_sms, Intent.ACTION_VIEW },
				{ R.id.menu_theme, MxLockMainTabActivity.ACTION_THEME_CHANGE }, { R.id.menu_camera, MediaStore.ACTION_IMAGE_CAPTURE },
				{ R.id.menu_setting, MxLockMainTabActivity.ACTION_THEME_SETTING } };
		lockUp();
		for (Object[] b : buttons) {
			openMenu();
			click((Integer) b[0]);
			assertEquals(b[1], next().getAction());
			assertTrue(lock.isFinishing());
			// Each button unlocks the screen, so the next button needs a fresh screen-off.
			lockAgain();
		}
	}

	@Test
	public void menuCloseHidesMenuForGood() {
		lockUp();
		openMenu();
		click(R.id.menu_close);
		assertEquals(app.getString(R.string.lockscreen_menu_off_msg), ShadowToast.getTextOfLatestToast());
		// The choice is stored as enable_lockmenu false, which is why the menu also stays hidden
		// on the next screen.
		assertFalse(DataManager.getPreferenceValueBoolean(DataManager.getSharedPreferences(app), "enable_lockmenu", true));
		assertFalse(panel().findViewById(R.id.menu_background).isShown());
		assertFalse(lock.isFinishing());

		// Closing the menu does not unlock, so the screen is finished here before the next
		// screen-off.
		lock.finish();
		lockAgain();
		assertFalse(panel().findViewById(R.id.menu_background).isShown());
	}

	// notices

	@Test
	public void noticesApplyOpenTargetAndCancelStoresSkip() {
		SharedPreferences base = DataManager.getSharedPreferences(app); // as the sync left it
		// new_theme_exists 5 is above skip_new_theme 3 and ver_code 2 is above skip_appupdate 1,
		// so both notices show. Applying or cancelling copies the current value into the skip key:
		// 5 and 2.
		base.edit().putInt("new_theme_exists", 5).putInt("skip_new_theme", 3).putInt("ver_code", 2).putInt("skip_appupdate", 1).commit();
		lockUp();
		View panel = panel(); // outlives the unlock that dismisses its dialog

		Button apply = (Button) panel.findViewWithTag("noti_tag_photo").findViewById(R.id.apply_btn);
		assertEquals(app.getString(R.string.teemo_lockscreen_noti_photo), apply.getText().toString());
		apply.performClick();
		idle();
		// The photo notice opens ImageBucketList, sets mx_list_background_update to 1 in the theme
		// preferences and removes its own card.
		assertEquals(ImageBucketList.class.getName(), next().getComponent().getClassName());
		assertEquals("1", DataManager.getThemeSharedPreferences(app).getString("mx_list_background_update", null));
		assertNull(panel.findViewWithTag("noti_tag_photo"));
		assertTrue(lock.isFinishing());

		// The remaining cards still act after the unlock: the new-theme card opens the theme
		// screen on its more page and records 5 as skipped.
		panel.findViewWithTag("noti_tag_newtheme").findViewById(R.id.apply_btn).performClick();
		assertEquals(MxLockMainTabActivity.ACTION_THEME_CHANGE, next().getAction());
		assertTrue(ThemeGridList.STARTMODE_MOREPAGE);
		assertEquals(5, base.getInt("skip_new_theme", 0));

		// Cancelling the app notice starts nothing, records 2 and removes the card.
		panel.findViewWithTag("noti_tag_newapp").findViewById(R.id.btn_cancel).performClick();
		assertNull(next());
		assertEquals(2, base.getInt("skip_appupdate", 0));
		assertNull(panel.findViewWithTag("noti_tag_newapp"));
	}

	// keys

	private static KeyEvent longPress(int code) {
		// Down time 0, event time 600, repeat count 1 and the long-press flag.
		return new KeyEvent(0, 600, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS);
	}

	private static void waitTimer() throws InterruptedException {
		// Sleeps 3 s of real time, longer than the two-second unlock delay, then idles so the
		// timer's posted work runs on the main looper.
		Thread.sleep(3000);
		idle();
	}

	@Test
	public void volumeLongPressUnlocksAfterTwoSecondsUnlessReleased() throws Exception {
		MxLockManager.setHardwareUnlock(app, true);
		lockUp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the key locker comes up
		Dialog keys = dialog(false);
		keys.dispatchKeyEvent(longPress(KeyEvent.KEYCODE_VOLUME_UP));
		// Releasing the key before the delay runs out cancels the pending unlock.
		keys.dispatchKeyEvent(new KeyEvent(0, 900, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
		waitTimer();
		assertFalse(lock.isFinishing());

		// A long press on volume down starts the delay; the screen stays locked until the timer
		// has run.
		keys.dispatchKeyEvent(longPress(KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertFalse(lock.isFinishing());
		waitTimer();
		assertTrue(lock.isFinishing());
	}

	@Test
	public void volumeKeysStepMusicVolumeWithoutHardwareUnlock() {
		lockUp();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// From 5 a short press up gives 6 and a long press down gives 5 again; no unlock timer is
		// waiting, because hardware unlock is off.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		lock.dispatchKeyEvent(longPress(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(MxLockService.gIsHWKEYTimerWait);
	}

	@Test
	public void backClosesMenuAndGate() {
		securityOn(MxLockManager.CUSTOM_SECURITY_PINCODE, "1234");
		lockUp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the key locker comes up
		Dialog keys = dialog(false);
		openMenu();
		assertTrue(panel().findViewById(R.id.menu_close).isShown());
		// The first back closes the open menu; the second back, after the drag, closes the PIN
		// gate.
		keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(panel().findViewById(R.id.menu_close).isShown());

		drag();
		View gate = panel().findViewById(R.id.pin_numberbtn_0);
		assertTrue(gate.isShown());
		keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The gate only hides after 500 ms of main-looper time, and closing it does not unlock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(gate.isShown());
		assertFalse(lock.isFinishing());
	}

	// events to the content

	/** The event sent, or with one element only, any event of that kind. */
	private static boolean sent(SmaxView content, String... event) {
		// Each recorded event is an array whose first element is its kind; a one-element query
		// matches on that kind alone.
		for (String[] e : content.mEvents) {
			if (Arrays.equals(event, e) || (event.length == 1 && e[0].equals(event[0]))) {
				return true;
			}
		}
		return false;
	}

	private static void battery() {
		// Level 45 of scale 50 is 90 percent, sent with 1 for charging as BATTERYCHANGED, 1, 90.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		idle();
	}

	@Test
	public void contentGetsBatteryMissedCallsShakeAndTilt() throws Exception {
		// Two rows mean two missed calls. The query's selection arguments 3 and 1 are the call
		// log's missed-call type and the new flag, and the cursor must be closed afterwards.
		RoboCursor calls = new RoboCursor(); // the system's call log: two new missed calls
		calls.setResults(new Object[][] { { 1 }, { 2 } });
		shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor orient = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(accel);
		sensors.addSensor(orient);
		MxLockManager.setGravitySensor(app, true);
		service = LockServiceTest.startLock();
		SmaxView content = service.GetSmaxView(); // the content asks for all three features
		// The three features are forced on, so the battery, call and sensor paths are all active
		// regardless of what the theme requested.
		content.mBattery = new SmaxView.Feature(true);
		content.mMissCallMessage = new SmaxView.Feature(true);
		content.mSensor = new SmaxView.Feature(true);
		lockUp();

		battery();
		assertTrue(sent(content, "BATTERYCHANGED", "1", "90"));

		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null); // the observer waits 5 s
		assertTrue(sent(content, "MISSCALLMESSAGE", "2", "0", "0"));
		assertArrayEquals(new String[] { "3", "1" }, calls.selectionArgs);
		assertTrue(calls.isClosed());

		// Still, then a jump to (60, 60, 0), then still again, with 150 ms of both real and looper
		// time between samples, gives a SHAKE_HANDLER event.
		for (float[] v : new float[][] { { 0, 0, 0 }, { 60, 60, 0 }, { 0, 0, 0 } }) {
			Thread.sleep(150);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, v).build(), accel);
		}
		assertTrue(sent(content, "SHAKE_HANDLER"));

		// The raw orientation values 10, 20, 30 reach the content as 15, 20, 10.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orient, new float[] { 10, 20, 30 }).build(), orient);
		assertTrue(sent(content, "G_SENCER_HANDLER", "15", "20", "10"));
	}

	@Test
	public void eventsOnlyWhileTheirFlagIsInUse() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		service = LockServiceTest.startLock();
		service.GetSmaxView().mSensor = new SmaxView.Feature(true); // sensors wanted, but the gravity setting is off
		lockUp();
		battery();
		// Battery events stay off because mBattery was never set. No sensor listener is registered
		// because the gravity setting is off, even though mSensor is on.
		assertFalse(sent(service.GetSmaxView(), "BATTERYCHANGED"));
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}
}
