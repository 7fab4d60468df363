/*
 * Connects the built-in theme's background and foreground views through ThemeViewConnector to a
 * plain Robolectric activity, and checks what they show from theme and sticker preferences, photo
 * files and the current date. Helpers write photo files, wait for off-thread image decoding by
 * polling the main looper, and read the decoded file name back from the shown bitmap. One test
 * exercises FileAccessor's seek and read on a small file. The reflect test plays the host side of
 * the bridge with the Host class and reflection, then sends the plug-in Launcher onResume and
 * onPause commands to see which preference changes it reports.
 */
package com.syvalin.mxlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.mmi.ThemeViewConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The built-in theme's lock-screen views as the lock screen connects them, and its reflect plug-in. */
@RunWith(RobolectricTestRunner.class)
public class ThemeViewsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A plain activity stands in for the lock screen; JUnit builds a new test instance per test,
	 * so each test gets a fresh one.
	 */
	private final Activity lock = Robolectric.buildActivity(Activity.class).setup().get();
	private final SharedPreferences themePrefs = DataManager.getThemeSharedPreferences(app);

	/** The lock screen's class-loader path (gives up quietly here), then the same connection with the class at hand. */
	private ThemeViewConnector connect(String type, Class<?> viewClass) {
		ThemeViewConnector view = new ThemeViewConnector(lock, app.getPackageName(), type);
		// The test's own class loader is passed along with the class, so the view class resolves
		// here.
		view.themeViewConnect(lock, viewClass, getClass().getClassLoader());
		return view;
	}

	private int drawable(String name) {
		// Resolves a drawable id by name, so tests can build names such as theme_num_s_ followed
		// by a digit.
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The file the top image was decoded from (Robolectric's bitmaps keep it). */
	private static String shown(ViewGroup images) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about 2 s, for a first image; once any child exists, the
		// top one is read at once.
		for (int i = 0; i < 100 && images.getChildCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		// The last child is drawn on top, so it is the image in view.
		ImageView top = (ImageView) images.getChildAt(images.getChildCount() - 1);
		String from = shadowOf(((BitmapDrawable) top.getDrawable()).getBitmap()).getDescription();
		// Keeps only the file name after the last slash, e.g. livephoto0.jpg.
		return from.substring(from.lastIndexOf('/') + 1);
	}

	private void photos(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Files are named livephoto0.jpg up to livephoto(count − 1).jpg in the files
			// directory, so photos(3) after photos(1) overwrites livephoto0.jpg.
			FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/livephoto" + i + ".jpg");
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		// Set only after the files exist.
		themePrefs.edit().putInt("image_count", count).commit();
	}

	@Test
	public void backgroundShowsTheDefaultImageUnderTheChosenPororoFrame() {
		DataManager.getSharedPreferences(app, "PORORO_SHAREDPREFERENCES").edit().putInt("PORORO_TYPE_FRAME", 3).commit();
		ThemeViewConnector background = connect(ThemeViewConnector.TYPE_BACKGROUND, ThemeBackgroundView.class);
		background.onResume();
		View view = background.getView();
		// With no photos written, the image layer shows default_image.
		ImageView image = (ImageView) ((ViewGroup) view.findViewById(R.id.image)).getChildAt(0);
		assertEquals(R.drawable.default_image, shadowOf(image.getDrawable()).getCreatedFromResId());
		ImageView frame = (ImageView) ((ViewGroup) view.findViewById(R.id.frame)).getChildAt(0).findViewById(R.id.frame);
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(R.drawable.pororo_frame_04_01, shadowOf(frame.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backgroundShowsOnePhotoOrSlidesThroughThePhotosAtTheChosenInterval() throws Exception {
		// One photo: the view shows livephoto0.jpg with no slide setting.
		photos(1);
		ThemeViewConnector one = connect(ThemeViewConnector.TYPE_BACKGROUND, ThemeBackgroundView.class);
		one.onResume();
		assertEquals("livephoto0.jpg", shown((ViewGroup) one.getView().findViewById(R.id.image)));
		one.onPause();

		photos(3);
		// Slide value "1" with three photos; the elapsed-time check below expects the change no
		// sooner than 900 ms.
		themePrefs.edit().putString("mx_list_background_slide", "1").commit();
		ThemeViewConnector slides = connect(ThemeViewConnector.TYPE_BACKGROUND, ThemeBackgroundView.class);
		slides.onResume();
		ViewGroup images = (ViewGroup) slides.getView().findViewById(R.id.image);
		String first = shown(images), next = first;
		long start = System.currentTimeMillis();
		// Polls up to 250 times at 20 ms, about 5 s, until the top image changes.
		for (int i = 0; i < 250 && next.equals(first); i++) {
			Thread.sleep(20);
			idle();
			next = shown(images);
		}
		// a busy machine may let more than one tick pass between polls: any other of the three photos will do
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertTrue(next, !next.equals(first) && next.matches("livephoto[0-2]\\.jpg"));
		slides.onPause();
	}

	@Test
	public void backgroundClosedWhileItsPhotoStillDecodesEndsQuietly() throws Exception {
		photos(1);
		ThemeViewConnector gone = connect(ThemeViewConnector.TYPE_BACKGROUND, ThemeBackgroundView.class);
		ViewGroup images = (ViewGroup) gone.getView().findViewById(R.id.image);
		gone.onResume(); // the decode starts
		gone.onPause();
		gone.onDestroy();
		// The 200 ms wait lets the decode finish and post its result; idle then delivers it to the
		// destroyed view.
		Thread.sleep(200);
		idle(); // its result arrives after the view is gone
		// No child was added, so a result arriving after onDestroy is dropped.
		assertEquals(0, images.getChildCount());
	}

	/** The renderer's file reader: a seek back on a plain file reads from the offset asked for. */
	@Test
	public void contentFileReadsFromTheSoughtOffsetAfterASeekBack() throws Exception {
		File data = new File(app.getFilesDir(), "content.bin");
		FileOutputStream out = new FileOutputStream(data);
		out.write(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 });
		out.close();
		FileAccessor file = new FileAccessor();
		assertTrue(file.open(app.getResources(), data.getPath()));
		byte[] buf = new byte[4];
		assertEquals(4, file.read(buf, 4));
		// After the first read the position is 4, so seek(2, 0) moves backwards, and the second
		// read must return bytes 2 to 5.
		file.seek(2, 0);
		assertEquals(4, file.read(buf, 4));
		assertArrayEquals(new byte[] { 2, 3, 4, 5 }, buf);
		file.close(app.getResources());
	}

	@Test
	public void foregroundDrawsTheDateFromDigitImagesKeepsTheDraggedClockAndShowsTheSticker() {
		DataManager.getSharedPreferences(app, "PORORO_SHAREDPREFERENCES").edit().putInt("PORORO_TYPE_STICKER", 2).commit();
		ThemeViewConnector foreground = connect(ThemeViewConnector.TYPE_FOREGROUND, ThemeForegroundView.class);
		// The view goes into the activity so that id lookups through lock reach it.
		lock.setContentView(foreground.getView());
		foreground.onResume();
		idle();
		Calendar now = Calendar.getInstance();
		int[] year = { R.id.theme_foreground_clock_y0, R.id.theme_foreground_clock_y1, R.id.theme_foreground_clock_y2, R.id.theme_foreground_clock_y3 };
		String digits = Integer.toString(now.get(Calendar.YEAR));
		// Each year digit's image view carries its drawable id as its tag, so digit d maps to
		// theme_num_s_d.
		for (int i = 0; i < 4; i++)
			assertEquals(drawable("theme_num_s_" + digits.charAt(i)), lock.findViewById(year[i]).getTag());
		// Calendar.MONTH is zero-based, so January maps to theme_month_0.
		assertEquals(drawable("theme_month_" + now.get(Calendar.MONTH)), lock.findViewById(R.id.theme_foreground_clock_month).getTag());

		View clock = lock.findViewById(R.id.theme_foreground_clock);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at 5,5 and moves to 25,35, that is, 20 across and 30 down.
		clock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		clock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 25, 35, 0));
		// The clock moved with the finger, so the finger lifts where it pressed on the clock.
		clock.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		// When the finger lifts, the clock's new margins are saved in the theme preferences.
		assertEquals(60, themePrefs.getInt("foreground_clock_leftMargin", 0));
		assertEquals(70, themePrefs.getInt("foreground_clock_topMargin", 0));

		ImageView sticker = (ImageView) lock.findViewById(R.id.sticker);
		assertTrue(sticker.isShown());
		// The sticker's background animation is running while the foreground is resumed.
		assertTrue(((AnimationDrawable) sticker.getBackground()).isRunning());
		foreground.onPause();
	}

	/** The host's half of the reflect bridge, as SmaxViewReflect.Binder.MxLockInterface declares it. */
	public static class Host {
		/**
		 * Each event is stored as name=[args], the form the assertions match, e.g.
		 * mx_check_enableclock=[1].
		 */
		final List<String> events = new ArrayList<String>();
		final Activity activity;

		Host(Activity activity) { this.activity = activity; }

		/**
		 * These stubs return 0 or null; only sendExtendedEvents records anything.
		 */
		public int setFlashVar(String var, Object value) { return 0; }

		public int setFlashVarEx(String var, Object value, char type) { return 0; }

		public Object setOnMxListener(Object listener) { return null; }

		public Object getLauncherActivity() { return activity; }

		public int sendExtendedEvents(String event, Object... args) {
			events.add(event + "=" + Arrays.toString(args));
			return 0;
		}
	}

	/**
	 * SmaxViewReflect's interface and the plug-in's receiver are non-public nested classes, which the JVM (unlike ART)
	 * won't invoke across packages, so the test plays the host's half as SmaxViewReflect.mxConnect does.
	 */
	@Test
	public void changedThemeSettingsReachTheReflectPlugInAsEventsOnResume() throws Exception {
		// Fills the theme preferences first; the connect events below include
		// mx_check_enableclock=[1].
		MxThemeSettings.preferenceInit(app);
		Host host = new Host(lock);
		Method mxConnect = com.ralbetro.mmi.ThemeReflectBase.class.getDeclaredMethod("mxConnect", Object.class, Object.class);
		mxConnect.setAccessible(true);
		// mxConnect returns the plug-in's receiver object, which is used below to send commands.
		Object receiver = mxConnect.invoke(new MxThemeReflect(), host, lock);
		assertTrue(host.events.contains("REFLECT_IMAGE=[IMAGE, TRANSPARENCY]"));
		assertTrue(host.events.contains("mx_check_enableclock=[1]"));

		// Looked up on the receiver's runtime class and made accessible, since that class is not
		// public.
		Method command = receiver.getClass().getDeclaredMethod("onFSCommand2", Object.class, String.class, Object[].class);
		command.setAccessible(true);
		host.events.clear();
		// Two settings change between connect and the next onResume.
		themePrefs.edit().putString("mx_list_background_slide", "5").putBoolean("mx_check_enableclock", false).commit();
		command.invoke(receiver, null, "REFLECT", new String[] { "Launcher", "onResume" });
		// Exactly the two changed keys are reported, and the boolean false goes out as 0.
		assertEquals(2, host.events.size());
		assertTrue(host.events.contains("mx_list_background_slide=[5]"));
		assertTrue(host.events.contains("mx_check_enableclock=[0]"));

		// onPause then onResume with no edits between them.
		command.invoke(receiver, null, "REFLECT", new String[] { "Launcher", "onPause" });
		command.invoke(receiver, null, "REFLECT", new String[] { "Launcher", "onResume" });
		assertEquals(2, host.events.size()); // nothing changed since
	}
}
