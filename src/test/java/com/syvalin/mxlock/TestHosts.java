package com.syvalin.mxlock;

import android.content.Context;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.SynchSuperviserHelper;
import com.ralbetro.tialock.util.AppliftHelper;
import com.zalvedor.costperlib.utils.DevicePreferences;

import java.lang.reflect.Field;

import server.StubServer;

/** What the tests play of the phone: embedded child activities allowed, and the servers' settings pointed at the stand-in. */
public final class TestHosts {
	private TestHosts() {}

	/** LocalActivityManager children fail in ActivityThread unless the SDK-sandbox activity flag is off (host switch). */
	public static void allowEmbeddedActivities() throws Exception {
		// Reached by name and reflection. If the platform jar lacks these classes,
		// ClassNotFoundException fails setUp.
		Class<?> fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl");
		Object flags = fake.getConstructor().newInstance();
		fake.getMethod("setFlag", String.class, boolean.class)
				.invoke(flags, "com.android.sdksandbox.flags.sandbox_activity_sdk_based_context", false);
		Field f = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
		f.setAccessible(true);
		// A static field, and nothing here restores its earlier value.
		f.set(null, flags);
	}

	/** Starts the stand-in server on a free loopback port and points the catalogue, Applift and costperlib settings at it. */
	public static StubServer startServer(Context context) throws Exception {
		// Port 0 lets the system pick a free port, and baseUrl carries it.
		StubServer server = StubServer.start(0);
		pointAt(context, server.baseUrl());
		return server;
	}

	public static void pointAt(Context context, String base) {
		// commit, not apply, so the URLs are written before the caller goes on. The sync URL
		// appends "synchdata/", so base must end with "/".
		DataManager.getSharedPreferences(context).edit()
				.putString(SynchSuperviserHelper.PREF_SERVER_URL, base + "synchdata/")
				.putString(AppliftHelper.PREF_SERVER, base).commit();
		DevicePreferences.save(context, DevicePreferences.SERVER, base);
	}
}
