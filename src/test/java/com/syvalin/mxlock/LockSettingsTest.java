/*
 * Exercises the settings screens by clicking their preference rows and the dialogs those rows
 * open. Each value is then checked twice: where the settings store it through MxLockManager, and
 * in the MxLockService statics the lock side reads. click finds a preference's row in the list
 * adapter and clicks it, pick answers the app's TeemoListDialog, and pickInList answers a standard
 * ListPreference dialog. Each of these ends by running the main looper, so posted work and new
 * dialogs are in place before the next step. setUp releases MxLockManager and tearDown drops the
 * service handler, so no test inherits another test's state.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralbetro.copier_lib.core.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lock setting tab and the older screens started by explicit intent. MxLockSetting runs on its own: it uses nothing
 * of the tab screen (StartExampleTest opens it as the tab).
 */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MxLockManager.release(app);
	}

	@After
	public void tearDown() {
		// A handler set by a service built during the test would otherwise stay in this static for
		// the next test.
		MxLockService.mxlockServiceHandler = null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a preference as its list row would. */
	static void click(PreferenceActivity a, String key) {
		// Runs pending work first, so any queued adapter update is in place before rows are
		// searched.
		idle();
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		Preference p = a.findPreference(key);
		// Rows are matched by identity with the Preference object, so category rows never match;
		// the flat index i is what performItemClick turns into the preference's own click
		// handling.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == p) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// A key with no row, such as a hidden or removed preference, fails here instead of
		// silently clicking nothing.
		throw new AssertionError("no row for " + key);
	}

	/** Picks a row of the latest TeemoListDialog, then OK when it has one. */
	static void pick(int position) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.listView);
		list.performItemClick(null, position, position);
		// When hasChecked is set, the choice is confirmed with btn_ok; otherwise the row click
		// alone is sent.
		if (((TeemoListDialog) d).hasChecked) d.findViewById(R.id.btn_ok).performClick();
		idle();
	}

	@Test
	public void lockSettingTabItemsStoreWhereTheLockSideReads() throws Exception {
		MxLockSetting s = Robolectric.buildActivity(MxLockSetting.class).setup().get();
		MxLockService service = Robolectric.buildService(MxLockService.class).create().get();
		// The tab is built alone; a real MxLockService is built and its binder handed to the
		// shadow, so the screen's bindService connects to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MxLockService.class), service.onBind(null));

		// enabled: starts the service, stores the flag, and the box follows
		click(s, "enabled");
		// Turning the lock on must request MxLockService and store enabled; the second click must
		// stop it and store false.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MxLockService.class.getName(), started.getComponent().getClassName());
		assertTrue(MxLockManager.getEnabled(app));
		assertTrue(((CheckBoxPreference) s.findPreference("enabled")).isChecked());
		click(s, "enabled");
		assertEquals(MxLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(MxLockManager.getEnabled(app));

		// alert mode: the list opens on the stored choice and stores the new one
		click(s, "mxlock_setting_alert");
		// Row 0 is the first alert choice, so both the stored value and the service static become
		// 0.
		pick(0);
		assertEquals(0, MxLockManager.getAlertSetting(app));
		assertEquals(0, MxLockService.gAlertSetting);

		// system lock: the system's password screen
		click(s, "mxlock_systemlock");
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());

		// hardware unlock
		click(s, "mxlock_hardware_unlock");
		assertTrue(MxLockManager.getHardwareUnlock(app));
		assertTrue(MxLockService.gHwUnLock);

		// foreground notification: the running service leaves the foreground at once
		service.updateForegoundState();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		click(s, "set_foregound");
		assertFalse(DataManager.getPreferenceValueBoolean(DataManager.getSharedPreferences(app), "enable_foregound", true));
		assertTrue(shadowOf(service).isForegroundStopped());

		// lock-screen menu
		click(s, "set_lockmenu");
		assertFalse(DataManager.getPreferenceValueBoolean(DataManager.getSharedPreferences(app), "enable_lockmenu", true));
	}

	/** Picks an entry of the latest ListPreference dialog. */
	private static void pickInList(int position) {
		// Clicking a row of the standard list dialog sets and stores the ListPreference value at
		// that entry index.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, position);
		idle();
	}

	@Test
	public void olderPreferenceScreenOpensByExplicitIntentAndItsItemsWork() {
		MxLockPreferenceActivity p = Robolectric.buildActivity(MxLockPreferenceActivity.class,
				new Intent(app, MxLockPreferenceActivity.class)).setup().get();

		click(p, "enabled");
		assertEquals(MxLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(MxLockManager.getEnabled(app));

		click(p, "mxlock_setting_alert");
		// Entry index 1 stores alert setting 1.
		pickInList(1);
		assertEquals(1, MxLockManager.getAlertSetting(app));

		click(p, "mxlock_systemlock");
		assertTrue(MxLockManager.getSystemLock(app));
		// Turning system lock on stores it and opens an explanation dialog with this title.
		assertEquals(app.getString(R.string.mxlock_setting_systemlock_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// device admin on: explanation, then the system's admin screen; its answer is stored
		click(p, "mxlock_admin");
		// The explanation's positive button leads to the system's add-admin request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(MxLockDeviceAdminReceiver.class.getName(), admin.getClassName());
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The test plays the system: the admin is made active before RESULT_OK arrives, so the
		// device policy state and the result agree.
		shadowOf(dpm).setActiveAdmin(admin);
		shadowOf(p).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(MxLockManager.getAdmin(app));
		assertTrue(MxLockService.gAdmin);
		// Wait time becomes selectable only once admin is on.
		assertTrue(p.findPreference("mxlock_setting_waiting_time").isEnabled());

		// wait time, offered only with admin: entry 2 is 10 seconds
		click(p, "mxlock_setting_waiting_time");
		pickInList(1);
		assertEquals(10, MxLockManager.getWaitTime(app));
		assertEquals(10, MxLockService.gWaitTime);

		// device admin off
		click(p, "mxlock_admin");
		// Clicking again removes the admin through the device policy manager, stores false and
		// disables wait time again.
		assertFalse(dpm.isAdminActive(admin));
		assertFalse(MxLockManager.getAdmin(app));
		assertFalse(p.findPreference("mxlock_setting_waiting_time").isEnabled());

		click(p, "mxlock_hardware_unlock");
		assertTrue(MxLockManager.getHardwareUnlock(app));
	}

	@Test
	public void deviceAdminRefusedLeavesItOff() {
		MxLockPreferenceActivity p = Robolectric.buildActivity(MxLockPreferenceActivity.class).setup().get();
		click(p, "mxlock_admin");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// A cancelled result must leave both the stored flag and the box off, even though the
		// explanation was accepted.
		shadowOf(p).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(MxLockManager.getAdmin(app));
		assertFalse(((CheckBoxPreference) p.findPreference("mxlock_admin")).isChecked());
	}

	@Test
	public void installedAppPickerStoresTheTappedAppAndTellsTheRunningService() {
		ActivityInfo info = new ActivityInfo();
		info.packageName = "com.example.notes";
		info.name = "com.example.notes.Main";
		info.nonLocalizedLabel = "Notes";
		// A launcher activity labelled Notes is registered with a MAIN/LAUNCHER filter, so the
		// picker's list includes it.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(info.packageName, info.name), launcher);
		MxLockService service = Robolectric.buildService(MxLockService.class).create().get();

		MxLockInstallAppView v = Robolectric.buildActivity(MxLockInstallAppView.class,
				new Intent(app, MxLockInstallAppView.class)).setup().get();
		ListView list = v.getListView();
		int row = -1;
		// The row is found by label, since other launcher activities may also be listed.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Notes".equals(list.getAdapter().getItem(i))) row = i;
		assertTrue(row >= 0);
		list.performItemClick(null, row, row);

		// The stored index is the tapped row position, and the service's first installed-app entry
		// gets the package.
		assertEquals(row, MxLockManager.getUserSelectAppIndex(app));
		assertEquals("Notes", MxLockManager.getUserSelectAppName(app));
		assertEquals("com.example.notes", service.mInstalledAppsInfo.get(0).pname);
		assertTrue(v.isFinishing());
	}
}
