package com.syvalin.mxlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The start, played as the phone would: the launcher activity (from the manifest) shows the intro, its pages are
 * turned to the start button, the button's intent opens the tab screen, and each tab is shown from the bottom bar.
 * Each screen is saved as a PNG under target/start/ (intro0..3, tab0..2).
 * Run: mvn -B test -Dtest=StartExampleTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi") // the size the pictures are drawn at
public class StartExampleTest {
	/**
	 * Relative to the working directory, which under Maven is the module root.
	 */
	private static final File OUT = new File("target/start");
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHosts.startServer(app);
		TestHosts.allowEmbeddedActivities();
		OUT.mkdirs();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void introStartLeadsToTheTabScreenAndEachTabShowsItsScreen() throws Exception {
		// Taken from the manifest's launcher entry, so a change of launcher activity is what this
		// test starts.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertTrue(intro instanceof TeemoIntroFragment);
		// The intro starts the support service, which the tab screen binds later: the system creates it from the manifest.
		Intent support = shadowOf(app).getNextStartedService();
		ServiceInfo info = app.getPackageManager().resolveService(support, 0).serviceInfo;
		Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), support).create().startCommand(0, 0).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(info.packageName, info.name), service.onBind(support));

		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			// No smooth scroll, so each page is in place when drawn.
			pager.setCurrentItem(page, false);
			png(intro, "intro" + page);
		}
		View start = intro.findViewById(R.id.intro_btn);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertTrue(intro.isFinishing());

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MxLockMainTabActivity.class.getName(), next.getComponent().getClassName());
		MxLockMainTabActivity tabs = Robolectric.buildActivity(MxLockMainTabActivity.class, next).setup().get();
		assertSame(tabs, MxLockMainTabActivity.getTabActivity());

		ViewGroup bar = (ViewGroup) tabs.findViewById(R.id.main_tab_tap);
		Class<?>[] screens = { ThemeGridList.class, MxThemeSettings.class, MxLockSetting.class };
		for (int tab = 0; tab < screens.length; tab++) {
			bar.getChildAt(tab).performClick();
			// The tab switch is posted, and idling makes the child current before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			Activity child = tabs.getLocalActivityManager().getCurrentActivity();
			assertTrue(screens[tab].isInstance(child));
			ViewGroup content = (ViewGroup) tabs.findViewById(R.id.main_tab_content);
			// The child's decor view must be the content's first child, that is, the embedded
			// activity is the one shown.
			assertSame(child.getWindow().getDecorView(), content.getChildAt(0));
			png(tabs, "tab" + tab);
		}
	}

	/**
	 * Lays the screen out at 480x800, draws it as frames 2 s apart so its animations run to their end, and saves it.
	 * Each frame is given its drawing time, as the phone's view root does before it draws.
	 */
	private static void png(Activity activity, String name) throws Exception {
		View v = activity.getWindow().getDecorView();
		// Private platform fields are read by reflection. If either is renamed, getDeclaredField
		// throws NoSuchFieldException.
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(v);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Three rounds of 2 s each, 6 s of looper time in all. The bitmap is erased each round, so
		// only the last frame is saved.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			drawingTime.setLong(info, SystemClock.uptimeMillis());
			// Measured and laid out every frame, because animations and posted work may change the
			// layout between frames.
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 480, 800);
			b.eraseColor(0);
			v.draw(new Canvas(b));
		}
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
			// PNG is lossless, so the quality argument has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
