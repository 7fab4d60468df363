package com.syvalin.mxlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.SupportService;
import com.ralbetro.tialock.SupportServiceHelper;
import com.ralbetro.tialock.SupportSynchSuperviser;
import com.ralbetro.tialock.SynchSuperviserHelper;
import com.ralbetro.tialock.util.JSONHelper;
import com.ralbetro.tialock.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import server.StubServer;

/** The theme catalogue sync, as SupportService runs it when the lock screen starts it: bundled catalogue first, then the server's. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncTest {

	private static final String ASSETS = "src/main/assets/";
	private static final String SERVED = "stubs/server/data/synchdata/";

	private Application app;
	private StubServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the sync's AsyncTask runs to its end inside onCreate
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * What the system does for SupportServiceHelper.StartService (the lock screen's onResume): builds the service its
	 * implicit action names and starts it. (Robolectric's startService refuses implicit intents whatever the target SDK.)
	 */
	private void startSupportService() {
		Robolectric.buildService(SupportService.class, new Intent(SupportServiceHelper.SERVICE_SUPPORT)).create().startCommand(0, 1);
		// The main looper's posted work runs here so the sync's results are in place before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] local(String name) throws Exception {
		return Files.readAllBytes(new File(app.getFilesDir(), name).toPath());
	}

	private static byte[] file(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	private SharedPreferences prefs() {
		return DataManager.getSharedPreferences(app);
	}

	@Test
	public void firstRunCopiesBundledCatalogueThenTakesNewerOneFromServer() throws Exception {
		server = TestHosts.startServer(app);
		startSupportService();

		// The server's catalogue replaces the bundled copy byte for byte.
		assertArrayEquals(file(SERVED + "tialock.json"), local("tialock.json"));
		assertEquals(5, SynchSuperviserHelper.getCurrentSynchData(app).themes.size());
		// themes new or with a higher ver come from the server, the rest stay as copied from the bundle
		for (String img : new String[] {"aurora.png", "meadow.png", "forest.png"}) {
			assertArrayEquals(img, file(SERVED + "theme/" + img), local("theme/" + img));
		}
		for (String img : new String[] {"ocean.png", "sunset.png"}) {
			assertArrayEquals(img, file(ASSETS + "theme/" + img), local("theme/" + img));
		}
		List<String> asked = server.requests();
		assertTrue(asked.contains("GET /synchdata/tialock.json"));
		// ocean.png keeps its bundled copy, so it is never fetched.
		assertFalse(asked.contains("GET /synchdata/theme/ocean.png"));
		assertEquals(2, prefs().getInt(SynchSuperviserHelper.EXISTS_NEWTHEME, 0)); // the catalogue's ver
		assertEquals(1, prefs().getInt(SynchSuperviserHelper.NAME_VER_CODE, 0));
		// Today's day is stored here, and serverIsAskedOnceADay relies on it to skip a second
		// sync.
		assertEquals(Utilities.getNowDay(), prefs().getInt(SupportSynchSuperviser.UPDATE_DAY, 0));
	}

	@Test
	public void serverIsAskedOnceADay() throws Exception {
		server = TestHosts.startServer(app);
		startSupportService();
		// Requests so far; a second start on the same day must add none.
		int seen = server.requests().size();

		startSupportService();
		assertEquals(seen, server.requests().size());
	}

	/** A catalogue text that could not be read is no catalogue, and a destroyed service asks no more. */
	@Test
	public void unreadableCatalogueIsNoneAndADestroyedServiceStopsItsMinuteTimer() {
		// A null catalogue text converts to null, not an empty object.
		assertNull(JSONHelper.convertJSONObject(null));
		ServiceController<SupportService> service = Robolectric.buildService(SupportService.class).create();
		// The timer is taken before destroy so the same instance can be checked afterwards.
		Timer updates = ReflectionHelpers.getField(service.get(), "mUpdateTimer");
		service.destroy();
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled.
			// Scheduling without an exception means destroy left the timer running.
			updates.schedule(new TimerTask() { public void run() {} }, 60000);
			fail("the update timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void serverDownKeepsBundledCatalogue() throws Exception {
		// The app is pointed at a server that is stopped before the sync starts, so every request
		// fails to connect.
		StubServer gone = StubServer.start(0);
		TestHosts.pointAt(app, gone.baseUrl());
		gone.stop();
		startSupportService();

		assertArrayEquals(file(ASSETS + "tialock.json"), local("tialock.json"));
		for (String img : new String[] {"ocean.png", "forest.png", "sunset.png"}) {
			assertArrayEquals(img, file(ASSETS + "theme/" + img), local("theme/" + img));
		}
		// aurora.png exists only on the server, so nothing writes it.
		assertFalse(new File(app.getFilesDir(), "theme/aurora.png").exists());
		assertEquals(0, prefs().getInt(SupportSynchSuperviser.UPDATE_DAY, 0)); // so the next run asks again
	}
}
