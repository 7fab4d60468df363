/*
 * Tests the background-photo flow from folder list to photo grid to crop to the theme background.
 * MediaStoreProvider is registered under the media store authority, so the screens query a SQLite
 * table that putPhoto fills. crop plays the system crop: it writes a JPEG of the requested size to
 * the requested output, or writes nothing, and then answers RESULT_OK, so ImageCrop handles each
 * photo's result in turn. Navigation goes through helpers shared with ThemeSettingsTest, where
 * next takes the intent the previous screen started and that intent builds the following screen.
 */
package com.syvalin.mxlock;

import static com.syvalin.mxlock.ThemeSettingsTest.click;
import static com.syvalin.mxlock.ThemeSettingsTest.connect;
import static com.syvalin.mxlock.ThemeSettingsTest.idle;
import static com.syvalin.mxlock.ThemeSettingsTest.next;
import static com.syvalin.mxlock.ThemeSettingsTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.util.CacheImageAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Background photos: media store folders, the five-photo grid, the system crop, and the theme background showing them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

	/** The phone's media store as far as these screens ask it: one table of images, queried as asked. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so a test can switch it before a screen queries; mediaStore resets it to false
		 * before each test.
		 */
		static boolean unavailable; // the provider answers no cursor
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) gives an in-memory database, so each provider instance starts with an
			// empty table.
			db = SQLiteDatabase.create(null);
			// The column names match the MediaStore constants putPhoto fills, so projections and
			// sort orders the screens pass work as given.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, bucket_display_name TEXT, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI is ignored: every query reads the one table, with the caller's projection,
			// selection, arguments and order passed straight to SQLite.
			return unavailable ? null : db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The row id SQLite returns is appended to the caller's URI to make the new item's
			// URI.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void mediaStore() {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// Building with this ProviderInfo registers the provider under MediaStore.AUTHORITY, so
		// the app's content resolver queries reach it.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
		MediaStoreProvider.unavailable = false;
	}

	/** A 64x48 JPEG saved in DCIM/bucket on external storage and put in the media store. */
	private static String putPhoto(String bucket, String name, int added) throws Exception {
		// The file goes under external storage at DCIM/bucket/name; a null bucket gives a
		// directory literally named "null", while the row's bucket column stays NULL.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/" + name);
		file.getParentFile().mkdirs();
		// ImageIO writes a real 64x48 JPEG, so the app decodes an actual file.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		// date_added drives the newest-first order the tests assert.
		row.put(MediaStore.Images.Media.DATE_ADDED, added);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file.getPath();
	}

	/** Plays the system crop: writes a picture of the asked size to the asked output (or nothing) and answers OK. */
	private static Intent crop(ImageCrop screen, boolean good) throws Exception {
		// Takes the crop request ImageCrop started for a result; the assertion fails if it asked
		// for anything else.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", asked.getAction());
		if (good) {
			// outputX and outputY give the size; a missing extra would give 0, and BufferedImage
			// throws on a zero dimension.
			ImageIO.write(new BufferedImage(asked.getIntExtra("outputX", 0), asked.getIntExtra("outputY", 0), BufferedImage.TYPE_INT_RGB),
					"jpg", new File(((Uri) asked.getParcelableExtra("output")).getPath()));
		}
		// RESULT_OK is sent in both cases, so with good false the screen gets a success result but
		// no output file.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent());
		return asked;
	}

	private static ImageCrop cropRun(ArrayList<String> paths) {
		// The paths go in under ImageCrop.CROPIMAGE, the same extra the grid puts on its crop
		// intent.
		return Robolectric.buildActivity(ImageCrop.class, new Intent().putExtra(ImageCrop.CROPIMAGE, paths)).setup().get();
	}

	@Test
	public void chosenPhotosAreCroppedSavedAndShownByTheThemeBackground() throws Exception {
		// Camera holds dates 100, 300 and 200, and Screenshots 400, so Camera's newest-first order
		// is b, c, a.
		putPhoto("Camera", "a.jpg", 100);
		String newest = putPhoto("Camera", "b.jpg", 300);
		String older = putPhoto("Camera", "c.jpg", 200);
		putPhoto("Screenshots", "s.jpg", 400);

		// Clicking the background item on the theme tab opens the folder list.
		click(openTab(null), "mx_list_background");
		ImageBucketList buckets = Robolectric.buildActivity(ImageBucketList.class, next()).setup().get();
		ListView folders = (ListView) buckets.findViewById(R.id.listView);
		assertEquals(3, folders.getCount()); // all images, Camera, Screenshots
		// Row 1 is the Camera folder, as the grid's label confirms.
		folders.performItemClick(null, 1, 0);

		ImageGridList grid = Robolectric.buildActivity(ImageGridList.class, next()).setup().get();
		assertEquals("Camera", ((TextView) grid.findViewById(R.id.label)).getText().toString());
		// the guide, the first time; "don't show again" is kept
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Ticking the box stores 1 under this key.
		assertEquals(1, DataManager.getSharedPreferences(grid).getInt("guide_select_image_not_more", 0));
		GridView photos = (GridView) grid.findViewById(R.id.GridView);
		assertEquals(3, photos.getCount());
		assertFalse(grid.findViewById(R.id.btn_crop).isEnabled());
		// Cells 0 and 1 are b and c in newest-first order; the crop button is disabled until a
		// photo is chosen and then sends the photos in tap order.
		photos.performItemClick(null, 0, 0);
		photos.performItemClick(null, 1, 0);
		grid.findViewById(R.id.btn_crop).performClick();
		Intent toCrop = next();
		assertEquals(Arrays.asList(newest, older), toCrop.getStringArrayListExtra(ImageCrop.CROPIMAGE));
		assertTrue(grid.isFinishing());

		ImageCrop cropper = Robolectric.buildActivity(ImageCrop.class, toCrop).setup().get();
		// Each crop result moves on to the next photo: the first request's data is b's file and
		// the second is c's.
		assertEquals(Uri.fromFile(new File(newest)), crop(cropper, true).getData());
		assertEquals("Photo 1 saved.", ShadowToast.getTextOfLatestToast());
		Intent second = crop(cropper, true);
		assertEquals(Uri.fromFile(new File(older)), second.getData());
		int width = second.getIntExtra("outputX", 0);
		// The requested crop width equals the display width.
		assertEquals(cropper.getResources().getDisplayMetrics().widthPixels, width);
		assertTrue(cropper.isFinishing());
		// After the last photo the screen finishes and stores a count of 2.
		assertEquals(2, DataManager.getThemeSharedPreferences(cropper).getInt(ImageCrop.IMAGECOUNT, 0));

		// connect attaches the theme background, whose first image view must show livephoto0.jpg
		// from the files directory at the cropped width.
		ViewGroup images = (ViewGroup) connect(new ThemeBackgroundView()).getView().findViewById(R.id.image);
		Bitmap shown = ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(new File(cropper.getFilesDir(), "livephoto0.jpg").getPath(), shadowOf(shown).getCreatedFromPath());
		assertEquals(width, shown.getWidth());
	}

	@Test
	public void cancelledCropKeepsWhatWasSavedAndAFailedCropShowsAnErrorAndStays() throws Exception {
		ArrayList<String> two = new ArrayList<String>(Arrays.asList(putPhoto("Camera", "a.jpg", 1), putPhoto("Camera", "b.jpg", 2)));
		ImageCrop run = cropRun(two);
		crop(run, true);
		// Cancelling the second crop ends the run with only the first photo saved: count 1,
		// livephoto0 present, livephoto1 absent.
		shadowOf(run).receiveResult(shadowOf(run).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(run.isFinishing());
		assertEquals(1, DataManager.getThemeSharedPreferences(run).getInt(ImageCrop.IMAGECOUNT, -1));
		assertTrue(new File(run.getFilesDir(), "livephoto0.jpg").isFile());
		assertFalse(new File(run.getFilesDir(), "livephoto1.jpg").exists());

		// a new run clears the old set first; a crop that writes nothing is an error
		ImageCrop again = cropRun(two);
		// The same two paths again: livephoto0 is gone and the count is 0 before anything is
		// saved, and with no file written the screen shows the error toast and stays open.
		crop(again, false);
		assertEquals("Could not get the image.", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		assertEquals(0, DataManager.getThemeSharedPreferences(again).getInt(ImageCrop.IMAGECOUNT, -1));
		assertFalse(new File(again.getFilesDir(), "livephoto0.jpg").exists());
	}

	@Test
	public void noPhotosGiveNoFoldersAndAnEmptyFolderGivesNothingToCrop() throws Exception {
		// No rows in the table means no folder rows at all, not even the all-images row.
		ImageBucketList buckets = Robolectric.buildActivity(ImageBucketList.class).setup().get();
		assertEquals(0, ((ListView) buckets.findViewById(R.id.listView)).getCount());
		ImageGridList grid = Robolectric.buildActivity(ImageGridList.class,
				new Intent().putExtra(ImageBucketList.BUCKET_DISPLAY_NAME, "Camera")).setup().get();
		// Dismisses the first-time guide so the grid can be used.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(0, ((GridView) grid.findViewById(R.id.GridView)).getCount());
		grid.findViewById(R.id.btn_crop).performClick();
		// With nothing chosen, the crop button starts nothing.
		assertNull(next());

		// with the media store unavailable the grid opens empty as well
		MediaStoreProvider.unavailable = true;
		ImageGridList none = Robolectric.buildActivity(ImageGridList.class).setup().get();
		assertEquals(0, ((GridView) none.findViewById(R.id.GridView)).getCount());
	}

	@Test
	public void imagesWithNoFolderNameGetTheirOwnRow() throws Exception {
		// A null bucket stores NULL in bucket_display_name, and the list gives it a row of its own
		// beside all images and Camera.
		putPhoto(null, "n.jpg", 1);
		putPhoto("Camera", "a.jpg", 2);
		ImageBucketList buckets = Robolectric.buildActivity(ImageBucketList.class).setup().get();
		assertEquals(3, ((ListView) buckets.findViewById(R.id.listView)).getCount()); // all images, no name, Camera
	}

	/** The grids' thumbnail loader, as a cell asks it once: a load that a scroll stopped before it ran comes when the scroll ends. */
	@Test
	public void aThumbnailWhoseLoadAScrollStoppedLoadsWhenTheScrollEnds() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is held in a list, so the test decides when each load runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		CacheImageAsyncTask thumbnails = new CacheImageAsyncTask(21);
		thumbnails.setLoadListener(new CacheImageAsyncTask.LoadListener() {
			public void onComplete() {}
			public void onLoadImage(int position, int id, Bitmap bitmap) {}
			public Bitmap getBitmap(int id, String file) { return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888); }
		});
		// The first request returns null and queues one task.
		assertNull(thumbnails.getImage(0, 1, "a.jpg"));
		thumbnails.stop(); // the grid starts to scroll
		// The queued task runs while stopped, so nothing is loaded yet; start then queues a load
		// whose run fills the cache, and the same getImage returns a bitmap.
		background.remove(0).run();
		idle();
		thumbnails.start(); // the scroll ends
		background.remove(0).run();
		idle();
		assertNotNull(thumbnails.getImage(0, 1, "a.jpg"));
	}

	@Test
	public void atMostFivePhotosAreTakenInTheOrderTapped() throws Exception {
		String[] p = new String[6];
		for (int i = 0; i < 6; i++) {
			// Even i go to Camera and odd i to Downloads; dates 100 down to 95 make p[0] the
			// newest, so cell i in the all-images grid is p[i].
			p[i] = putPhoto(i % 2 == 0 ? "Camera" : "Downloads", i + ".jpg", 100 - i); // newest first: p[0]..p[5]
		}
		// The guide is marked as declined, so no dialog opens.
		DataManager.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("guide_select_image_not_more", 1).commit();
		ImageGridList grid = Robolectric.buildActivity(ImageGridList.class).setup().get(); // all images
		assertNull(ShadowDialog.getLatestDialog());
		GridView photos = (GridView) grid.findViewById(R.id.GridView);
		// Six taps in a row; the sixth is refused at the limit of five.
		for (int i = 0; i < 6; i++) {
			photos.performItemClick(null, i, 0);
		}
		photos.performItemClick(null, 1, 0); // untaps the second
		photos.performItemClick(null, 5, 0); // now there is room for the sixth
		grid.findViewById(R.id.btn_crop).performClick();
		// After p[1] is untapped, p[5] fits, and the result keeps tap order without p[1].
		assertEquals(Arrays.asList(p[0], p[2], p[3], p[4], p[5]), next().getStringArrayListExtra(ImageCrop.CROPIMAGE));
	}
}
