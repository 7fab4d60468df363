/*
 * Drives the custom-security and home-key settings of MxLockSetting under Robolectric, acting as
 * the system by building each screen the code asks for from the Intent it started. setUp calls
 * MxLockManager.release and then builds a fresh settings screen for every test. The PIN test
 * carries one code through set-up, the e-mail reminder, the lock screen's gate and removal. The
 * pattern test traces touch gestures over the pattern view. The home-key tests register a
 * preferred launcher in the shadow package manager and check how DefaultLockActivity passes the
 * home press on to it, or forgets a stored launcher that cannot be started.
 */
package com.syvalin.mxlock;

import static com.syvalin.mxlock.LockSettingsTest.click;
import static com.syvalin.mxlock.LockSettingsTest.idle;
import static com.syvalin.mxlock.LockSettingsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Custom security (PIN / pattern set-up and verify) and the home-key block, started from the lock setting tab. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySetupTest {
	/**
	 * Indexed by digit value, so DIGITS[c - '0'] maps a character from '0' to '9' to its keypad
	 * button.
	 */
	private static final int[] DIGITS = { R.id.pin_numberbtn_0, R.id.pin_numberbtn_1, R.id.pin_numberbtn_2, R.id.pin_numberbtn_3,
			R.id.pin_numberbtn_4, R.id.pin_numberbtn_5, R.id.pin_numberbtn_6, R.id.pin_numberbtn_7, R.id.pin_numberbtn_8, R.id.pin_numberbtn_9 };
	/**
	 * Registered as the preferred home by installLauncherAsDefaultHome; the home tests expect it
	 * to be stored as the second launcher and started on home.
	 */
	private static final ComponentName LAUNCHER = new ComponentName("com.example.launcher", "com.example.launcher.Home");

	private Application app;
	/**
	 * Rebuilt in setUp for each test; the home-key test replaces it with one built from a kept
	 * controller so that it can pause and resume it.
	 */
	private MxLockSetting settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before the settings screen is built, so the screen reads the preferences as release
		// leaves them.
		MxLockManager.release(app);
		settings = Robolectric.buildActivity(MxLockSetting.class).setup().get();
	}

	@After
	public void tearDown() {
		// m_this is static and the home-key test sets it; clearing it keeps later tests from
		// running as if a lock screen were showing.
		MxLockScreenLockActivity.m_this = null;
	}

	private static void pin(View root, String code) {
		// Each character picks its button by digit value, so '3' taps DIGITS[3]. The looper is
		// idled once after all the taps so that work posted by the last tap runs before any
		// assertion.
		for (char c : code.toCharArray()) root.findViewById(DIGITS[c - '0']).performClick();
		idle();
	}

	private static String title(Activity a) {
		// Returns the current prompt text of the screen; the tests read the setup screen's state
		// from it.
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	/** Plays the system: builds the screen the code asked for, from its Intent. */
	private static <T extends Activity> T started(Class<T> cls) {
		// Takes the next started Intent off the queue, so successive calls walk through the starts
		// in order; the assertion fails if the next start is for another class.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Building with that very Intent keeps its extras, such as CUSTOM_LOCK_INTENT, visible to
		// the new screen.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	@Test
	public void pinIsTakenTwiceSavedAndThenAskedBeforeItCanBeRemoved() {
		// Tapping the preference opens a chooser whose entry is then picked by value; the PIN mode
		// starts TeemoSecuritySetting in choose mode.
		click(settings, "mxlock_custom_security");
		pick(MxLockManager.CUSTOM_SECURITY_PINCODE);
		// Peeked, not taken, so the same Intent is still queued for started() on the next line.
		Intent choose = shadowOf(app).peekNextStartedActivity();
		assertEquals(MxLockSetting.CHOOSE_CUSTOM_LOCK, choose.getStringExtra(MxLockSetting.CUSTOM_LOCK_INTENT));
		TeemoSecuritySetting setup = started(TeemoSecuritySetting.class);
		View ok = setup.findViewById(R.id.apply_btn);

		// The first entry is confirmed with apply, and the second entry must match it.
		pin(setup.getWindow().getDecorView(), "1234");
		ok.performClick();
		// A second entry that differs in the last digit is refused with the mismatch title, and
		// apply stays disabled.
		pin(setup.getWindow().getDecorView(), "1235");
		assertEquals(app.getString(R.string.input_pin_second_notmatach), title(setup));
		assertFalse(ok.isEnabled());
		pin(setup.getWindow().getDecorView(), "1234");
		ok.performClick();
		// Only the matching second entry, 1234, stores the mode, the enabled flag and the code.
		assertTrue(MxLockManager.getCustomSecurityEnable(app));
		assertEquals(MxLockManager.CUSTOM_SECURITY_PINCODE, MxLockManager.getCustomSecurityStatus(app));
		assertEquals("1234", MxLockManager.getCustomSecurityStringValue(app));

		// the e-mail reminder must be closed before the screen returns
		assertTrue(ShadowDialog.getLatestDialog() instanceof EmailDialog);
		// Saving alone does not finish the screen while the reminder dialog is open.
		assertFalse(setup.isFinishing());
		Dialog mail = ShadowDialog.getLatestDialog();
		((EditText) mail.findViewById(R.id.email_dialog_address)).setText("me@example.com");
		// Sending the reminder starts a SENDTO mailto Intent whose body carries the PIN, and then
		// finishes the setup screen with RESULT_OK.
		mail.findViewById(R.id.btn_ok).performClick();
		idle();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertTrue(sent.getData().toString().startsWith("mailto:me@example.com"));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("1234"));
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

		// the lock screen's gate now asks for this PIN
		final boolean[] unlocked = { false };
		// A plain activity hosts the gate view, so the gate is checked on its own.
		Activity lock = Robolectric.buildActivity(Activity.class).setup().get();
		TiaLockScreenOverView gate = new TiaLockScreenOverView(lock);
		gate.setOnOverViewListener(new GateListener() {
			public void onUnLock() { unlocked[0] = true; }
		});
		lock.setContentView(gate.getView());
		idle();
		// Starts the unlock path; the digits entered after it are checked against the stored PIN.
		gate.FSComUnLockEvent();
		// The reversed code is refused with a toast, and onUnLock is not called.
		pin(gate.getView(), "4321");
		assertFalse(unlocked[0]);
		assertEquals(app.getString(R.string.pincode_notmatching), ShadowToast.getTextOfLatestToast());
		pin(gate.getView(), "1234");
		assertTrue(unlocked[0]);

		// removing it first asks for the current PIN; a wrong one changes nothing
		click(settings, "mxlock_custom_security");
		// Peeked so the same Intent can be passed back as the request in receiveResult below.
		Intent verifyIntent = shadowOf(app).peekNextStartedActivity();
		TeemoSecuritySetting verify = started(TeemoSecuritySetting.class);
		// Unlike setup, no apply tap is needed: the fourth digit triggers the check, and a wrong
		// code keeps the screen open with the mismatch title.
		pin(verify.getWindow().getDecorView(), "9999");
		assertFalse(verify.isFinishing());
		assertEquals(app.getString(R.string.input_pin_second_notmatach), title(verify));
		pin(verify.getWindow().getDecorView(), "1234");
		assertTrue(verify.isFinishing());
		// Hands the verify screen's result code to settings as the answer to its request, since
		// Robolectric does not deliver results between separately built activities; the NONE pick
		// that follows turns custom security off.
		shadowOf(settings).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), null);
		pick(MxLockManager.CUSTOM_SECURITY_NONE);
		assertFalse(MxLockManager.getCustomSecurityEnable(app));
		assertEquals(MxLockManager.CUSTOM_SECURITY_NONE, MxLockManager.getCustomSecurityStatus(app));
	}

	/** Swipes a pattern through the given dots (1..9) faster than the screen redraws: no draw pass between the touches, the lift on the last dot. */
	private static void trace(View v, int... dots) {
		// The 3x3 grid fills the largest centred square. For a 300x400 view, size is 300 and cell
		// is 100, so x0 = 50 and y0 = 50 + 50 = 100, and dot 5 (d = 4) lands at (150, 200).
		int size = Math.min(v.getWidth(), v.getHeight()), cell = size / 3;
		int x0 = (v.getWidth() - size) / 2 + cell / 2, y0 = (v.getHeight() - size) / 2 + cell / 2;
		long t = SystemClock.uptimeMillis();
		// Sends dots.length + 1 events: DOWN on the first dot, MOVE on each later dot, and UP
		// again on the last dot, because Math.min clamps the index. All the events share one
		// timestamp.
		for (int i = 0; i <= dots.length; i++) {
			int d = dots[Math.min(i, dots.length - 1)] - 1;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : i < dots.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x0 + cell * (d % 3), y0 + cell * (d / 3), 0));
		}
		idle();
	}

	@Test
	public void patternShorterThanFourDotsIsRefusedAndRetryStartsOver() {
		click(settings, "mxlock_custom_security");
		pick(MxLockManager.CUSTOM_SECURITY_PATTERN);
		TeemoSecuritySetting setup = started(TeemoSecuritySetting.class);
		// The pattern widget is the first child of the security container.
		View pattern = ((android.view.ViewGroup) setup.findViewById(R.id.security)).getChildAt(0);
		Button cancel = (Button) setup.findViewById(R.id.btn_cancel);

		// Three dots are fewer than the minimum of four and get the fail title.
		trace(pattern, 1, 2, 3);
		assertEquals(app.getString(R.string.input_pattern_fail), title(setup));
		// Four dots are taken as the first entry, and the cancel button becomes a retry button.
		trace(pattern, 1, 2, 3, 6);
		assertEquals(app.getString(R.string.input_pattern_first_success), title(setup));
		assertEquals(app.getString(R.string.btn_retry), cancel.getText().toString());
		// Retry returns to waiting for a first pattern instead of closing the screen, and nothing
		// has been stored.
		cancel.performClick();
		assertFalse(setup.isFinishing());
		assertEquals(app.getString(R.string.input_pattern_first_wait), title(setup));
		assertFalse(MxLockManager.getCustomSecurityEnable(app));
	}

	/**
	 * Registers LAUNCHER as an activity with a MAIN, HOME and DEFAULT filter and makes it the
	 * preferred home for that filter, so a home request resolves to it.
	 */
	private void installLauncherAsDefaultHome() {
		ActivityInfo info = new ActivityInfo();
		info.packageName = LAUNCHER.getPackageName();
		info.name = LAUNCHER.getClassName();
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, home);
		shadowOf(app.getPackageManager()).setShouldShowActivityChooser(true);
		app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, LAUNCHER);
	}

	@Test
	public void homeKeyBlockMakesThisAppHomeAndHandsHomeToTheChosenLauncher() {
		installLauncherAsDefaultHome();
		// The controller is kept so that the settings screen can be paused and resumed later to
		// reread its checkbox.
		ActivityController<MxLockSetting> sc = Robolectric.buildActivity(MxLockSetting.class).setup();
		settings = sc.get();
		click(settings, "mxlock_security_homekey");
		ActivityController<TeemoHomeBlock> bc = Robolectric.buildActivity(TeemoHomeBlock.class,
				shadowOf(app).getNextStartedActivity()).setup();
		TeemoHomeBlock block = bc.get();

		// apply: FakeHome is switched on for the home request, then back to its manifest state
		block.findViewById(R.id.apply_btn).performClick();
		// Apply sends a home request; by the time it is seen, FakeHome is back at its default
		// enabled state.
		Intent homeRequest = shadowOf(app).getNextStartedActivity();
		assertTrue(homeRequest.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, FakeHome.class)));
		// the user picks this app as home, always
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		// Replacing the launcher's preference with one for DefaultLockActivity plays the user
		// choosing this app as the default home.
		app.getPackageManager().clearPackagePreferredActivities(LAUNCHER.getPackageName());
		app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
				new ComponentName(app, DefaultLockActivity.class));
		// Pausing and resuming the block screen makes it check the home choice again, and it then
		// offers a pick in which entry 0 is taken.
		bc.pause().resume();
		pick(0);
		// The launcher that was home before is stored as the second launcher, the one that home
		// presses are passed to.
		assertEquals(LAUNCHER.getPackageName(), MxLockManager.getSecondLauncherPackagename(app));
		assertEquals(LAUNCHER.getClassName(), MxLockManager.getSecondLauncherClassname(app));
		assertTrue(block.isFinishing());
		assertEquals(app.getString(R.string.teemo_homeblock_complete), ShadowToast.getTextOfLatestToast());
		// Resuming reloads the screen, which then shows the home-key box checked.
		sc.pause().resume();
		assertTrue(((CheckBoxPreference) settings.findPreference("mxlock_security_homekey")).isChecked());

		// as home: behind the lock screen it starts nothing, otherwise it hands home on
		MxLockScreenLockActivity.m_this = Robolectric.buildActivity(MxLockScreenLockActivity.class).get();
		Robolectric.buildActivity(DefaultLockActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
		MxLockScreenLockActivity.m_this = null;
		// With m_this cleared, it starts the stored launcher.
		Robolectric.buildActivity(DefaultLockActivity.class).setup();
		assertEquals(LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());

		// unchecking clears the launcher and this app's home preference
		click(settings, "mxlock_security_homekey");
		// Unchecking clears the stored launcher and leaves zero preferred activities for this
		// package.
		assertNull(MxLockManager.getSecondLauncherPackagename(app));
		assertEquals(0, app.getPackageManager().getPreferredActivities(new ArrayList<IntentFilter>(),
				new ArrayList<ComponentName>(), app.getPackageName()));
		sc.pause().resume();
		assertFalse(((CheckBoxPreference) settings.findPreference("mxlock_security_homekey")).isChecked());
	}

	@Test
	public void homeStopsHandingOnOnceTheSecondLauncherIsTurnedOff() {
		// Sets the state left by a completed home-key set-up: the flag on and LAUNCHER stored.
		MxLockManager.setIsSecondLauncher(app, true);
		MxLockManager.setSecondLauncherPackagename(app, LAUNCHER.getPackageName());
		MxLockManager.setSecondLauncherClassname(app, LAUNCHER.getClassName());
		installLauncherAsDefaultHome();
		ActivityController<DefaultLockActivity> home = Robolectric.buildActivity(DefaultLockActivity.class).setup();
		assertEquals(LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent());
		MxLockManager.setIsSecondLauncher(app, false);
		// Stopping and restarting runs onRestart and onStart again; with the flag now off, no
		// launcher is started.
		home.pause().stop().restart().start();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void homeWithAStoredLauncherThatIsGoneForgetsIt() {
		MxLockManager.setIsSecondLauncher(app, true);
		MxLockManager.setSecondLauncherPackagename(app, "com.example.gone");
		MxLockManager.setSecondLauncherClassname(app, "com.example.gone.Home");
		// Makes Robolectric refuse to start activities it cannot resolve, so the stored launcher,
		// which was never installed, cannot be started, and DefaultLockActivity clears it.
		shadowOf(app).checkActivities(true);
		Robolectric.buildActivity(DefaultLockActivity.class).setup();
		assertNull(MxLockManager.getSecondLauncherPackagename(app));
	}

	/** What the lock screen would do with the gate's calls; only the unlock matters here. */
	private abstract static class GateListener implements TiaLockScreenOverView.onOverViewListener {
		/**
		 * The bodies are empty; onUnLock is left abstract, and the test writes it in an anonymous
		 * subclass.
		 */
		public void onPanelState(boolean isOpen) {}
		public void onThemeChange() {}
		public void stopSmaxView() {}
		public void resumeSmaxView() {}
		/**
		 * Returns false for every key event.
		 */
		public boolean onDispatchKeyEvent(android.view.KeyEvent event) { return false; }
	}
}
