/*
 * Drives the lock service, its lock screen and the receivers that restart it under Robolectric,
 * with the test playing the system's part by hand. reset clears the static state the app keeps
 * between runs, so each test starts from setUp as a fresh process. startLock turns the lock on and
 * builds the service the app asked for. screenOff and openAskedLock then build, in order, the
 * black screen and the lock screen activities the service requested. Started intents are taken one
 * at a time from the shadow application's queue, so helpers consume the requests they check and
 * clear the ones that were asked for twice.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetro.copier_lib.core.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The lock service: turning the lock on, screen off showing the lock, and the receivers that (re)start it. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
	/**
	 * Set by reset before each test and shared by the static helpers, which have no instance to
	 * hold it.
	 */
	static Application app;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/** The app keeps its state in statics; each test starts as a fresh process. */
	static void reset() throws Exception {
		// Robolectric gives each test a new Application, so the field is refreshed here rather
		// than kept from an earlier test.
		app = RuntimeEnvironment.getApplication();
		// These MxLockManager statics are cleared through reflection with setAccessible; if a
		// field is renamed, getDeclaredField throws and every test fails in setUp instead of
		// running on stale state.
		for (String name : new String[] { "conn", "serviceIntent", "appContext", "mediator" }) {
			Field f = MxLockManager.class.getDeclaredField(name);
			f.setAccessible(true);
			// The receiver argument is null because the fields are static.
			f.set(null, null);
		}
		MxLockService.cancelTimer();
		MxLockService.mxlockServiceHandler = null;
		MxLockService.gHwUnLock = false;
		MxLockScreenLockActivity.m_this = null;
		MxLockScreenLockActivity.isRunning = false;
		SmaxView.mRes = null;
		SmaxView.buf = null;
		ThemeGridList.STARTMODE_MOREPAGE = false;
	}

	static void idle() {
		// Runs every message queued on the main looper, including broadcasts from sendBroadcast
		// and posted work; tests call it after each broadcast and before checking started intents.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the lock on as the settings do, and runs the service the app asked for. */
	static MxLockService startLock() {
		MxLockManager.startService(app, false);
		// startService only asks the system, and Robolectric starts nothing on its own, so the
		// request is taken from the shadow queue and the service is built by the test.
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals(MxLockService.class.getName(), asked.getComponent().getClassName());
		// create then startCommand(0, 0) stands for the system calling onCreate and onStartCommand
		// with no flags and start id 0, using the app's own intent so its extras arrive.
		MxLockService service = Robolectric.buildService(MxLockService.class, asked).create().startCommand(0, 0).get();
		// If the second request stayed queued, a later getNextStartedService would return it
		// instead of the request a test expects.
		shadowOf(app).clearStartedServices(); // the bind and the start both ask for it
		return service;
	}

	/** Plays the system after the service asked for the lock: the black screen, then the lock screen it opens. */
	static ActivityController<MxLockScreenLockActivity> openAskedLock() {
		// The service asks for BlackScreenFull first, and only creating that activity leads to the
		// lock screen request, so the two intents are taken in this order.
		Intent black = shadowOf(app).getNextStartedActivity();
		assertEquals(BlackScreenFull.class.getName(), black.getComponent().getClassName());
		Robolectric.buildActivity(BlackScreenFull.class, black).create();
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(MxLockScreenLockActivity.class.getName(), lock.getComponent().getClassName());
		// setup runs create through resume and makes the activity visible; focus is then given as
		// the window manager would, and idle runs whatever was posted when focus arrived.
		ActivityController<MxLockScreenLockActivity> c = Robolectric.buildActivity(MxLockScreenLockActivity.class, lock).setup();
		c.windowFocusChanged(true);
		idle();
		return c;
	}

	static ActivityController<MxLockScreenLockActivity> screenOff() {
		// The screen-off broadcast reaches the receivers the service registered; idle lets them
		// run before the requested activities are opened.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		return openAskedLock();
	}

	// turning the lock on

	@Test
	public void turningLockOnRunsForegroundServiceWithBuiltInTheme() {
		// Nothing was stored before this, so the app's own package becomes the chosen theme and
		// the notification's content intent points at the main tab.
		MxLockService service = startLock();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(MxLockMainTabActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(app.getPackageName(), MxLockManager.getSelectPackage(app));
		assertTrue(SmaxView.buf.length > 0);
		assertNotNull(service.GetSmaxView());
		assertTrue(MxLockManager.getEnabled(app));
	}

	@Test
	public void goneThemeFallsBackToBuiltInAndForegroundCanBeOff() {
		// This package is never installed in the test package manager, so the service has to fall
		// back to the app's own package and store that choice.
		MxLockManager.setSelectPackage(app, "com.syvalin.mxlock.theme.gone");
		// Foreground mode is switched off before the start, so no notification may be posted.
		DataManager.setPreferenceValueBoolean(DataManager.getSharedPreferences(app), "enable_foregound", false);
		MxLockService service = startLock();
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(app.getPackageName(), MxLockManager.getSelectPackage(app));
		assertNotNull(SmaxView.buf);
	}

	@Test
	public void lockTurnedOffBeforeItsConnectionCameStopsAndABoundOnlyServiceEnds() {
		MxLockManager.startService(app, false);
		// The stop still has to reach the system even though the connection never arrived; the
		// stopped-service queue shows that it did.
		MxLockManager.stopService(app, true); // before the connection has come
		assertEquals(MxLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// A service that is only bound and never given a start command must still clear its static
		// instance when it is destroyed.
		Robolectric.buildService(MxLockService.class).create().bind().destroy(); // never started
		assertNull(MxLockService.GetService());
	}

	// screen off and on

	@Test
	public void screenOffShowsLockScreenWithRendererOnce() {
		MxLockService service = startLock();
		MxLockScreenLockActivity lock = screenOff().get();
		assertSame(lock, MxLockScreenLockActivity.m_this);
		assertFalse(lock.isFinishing());
		assertSame(service.GetSmaxView(), ((ViewGroup) lock.findViewById(R.id.tiacore)).getChildAt(0));
		assertEquals(View.VISIBLE, lock.findViewById(R.id.base).getVisibility());
		assertEquals(View.GONE, lock.findViewById(R.id.blackscreen).getVisibility());

		// Screen on and off again while the lock screen is still up; no new activity request means
		// the lock is not opened a second time.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noLockDuringCallThenScreenOnLocksWithPlainBlackScreenForWindowedTheme() {
		startLock();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An off-hook call suppresses locking on screen-off and on screen-on alike.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		PackageInfo theme = new PackageInfo(); // a theme package without fullscreenmode
		theme.packageName = "com.syvalin.mxlock.theme.window";
		theme.applicationInfo = new ApplicationInfo();
		theme.applicationInfo.packageName = theme.packageName;
		// installPackage makes the theme visible to the package manager, so selecting it is not
		// undone by the fallback seen in goneThemeFallsBackToBuiltInAndForegroundCanBeOff.
		shadowOf(app.getPackageManager()).installPackage(theme);
		MxLockManager.setSelectPackage(app, theme.packageName);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		Intent black = shadowOf(app).getNextStartedActivity();
		// A theme without fullscreen mode makes the service ask for BlackScreen instead of
		// BlackScreenFull.
		assertEquals(BlackScreen.class.getName(), black.getComponent().getClassName());
		// Creating BlackScreen is the step that sends on to the lock screen request.
		Robolectric.buildActivity(BlackScreen.class, black).create();
		assertEquals(MxLockScreenLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// boot, package and user-present receivers

	/** The boot service the receiver asked for restarts the lock service. */
	private static void runBootService() {
		// The receiver only asks for MxLockBootService; that service's start command in turn asks
		// for MxLockService, so both are built here in that order.
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(MxLockBootService.class.getName(), boot.getComponent().getClassName());
		Robolectric.buildService(MxLockBootService.class, boot).create().startCommand(0, 0);
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(MxLockService.class.getName(), svc.getComponent().getClassName());
		Robolectric.buildService(MxLockService.class, svc).create().startCommand(0, 0);
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void bootCompletedWithLockOnRestartsServiceAndShowsLockAtOnce() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With the lock off, boot must start nothing.
		assertNull(shadowOf(app).getNextStartedService()); // lock off: nothing

		MxLockManager.setEnabled(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// After the boot restart the lock screen is requested at once, without any screen-off
		// broadcast.
		runBootService();
		assertSame(openAskedLock().get(), MxLockScreenLockActivity.m_this);
		// The stored boot flag reads false once the lock has been shown.
		assertFalse(MxLockManager.getIsBoot(app));
	}

	/** Robolectric registers manifest receivers without their <data>, so the test hands the package broadcast over itself. */
	@Test
	public void installOfThisAppOrThemeStartsBootServiceOthersNot() {
		MxLockManager.setEnabled(app, true);
		BroadcastReceiver receiver = null;
		// Finds the receiver whose filter has ACTION_PACKAGE_ADDED; if none matches, receiver
		// stays null and the first onReceive throws NullPointerException.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)) {
				receiver = w.getBroadcastReceiver();
			}
		}
		for (String pkg : new String[] { "com.syvalin.mxlock", "com.syvalin.mxlock.theme.rain", "com.other.app" }) {
			// onReceive is called directly with a package: URI, as the system would build it.
			receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
			Intent started = shadowOf(app).getNextStartedService();
			// The expected component is null for the unrelated package and MxLockBootService for
			// the app itself and for a package under its theme prefix; pkg is the assertion
			// message, so a failure names the package.
			assertEquals(pkg, pkg.equals("com.other.app") ? null : MxLockBootService.class.getName(),
					started == null ? null : started.getComponent().getClassName());
		}
	}

	/** A user-present while the service is gone (killed) restarts it and the lock shows at once; with it alive, nothing. */
	@Test
	public void userPresentWithServiceGoneRestartsLock() {
		MxLockManager.setEnabled(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		// The restart is announced with the restart_tialock string as a toast before the boot
		// service runs.
		assertEquals(app.getString(R.string.restart_tialock), ShadowToast.getTextOfLatestToast());
		runBootService();
		openAskedLock();
		// Clears the requests left by opening the lock, so the second user-present is judged on
		// its own.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		// With the service alive, a second user-present asks for no service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
