/*
 * Crops each image in the path list from the launching intent, one at a time, through the system
 * crop activity, and saves each result in app-private storage under a numbered name. onCreate
 * reads the screen size and the path list, wipes up to five earlier saved images and resets the
 * preference counters, then cropImage launches the crop for the current index, writing into one
 * shared temp file on external storage. onActivityResult copies that temp file into the numbered
 * file, records the count and calls cropImage for the next index until the list runs out. The
 * index field is the cursor shared by these calls.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import com.ralbetro.copier_lib.core.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ImageCrop extends Activity {

	/**
	 * Request code that onActivityResult checks to recognise the crop result.
	 */
	private final int GETCROP_IMAGE = 5502;

	public static final String CROPIMAGE = "CROPIMAGE";
	public static final String EXTNAME = ".jpg";
	/**
	 * Every crop writes to this one path, so only one crop can be in flight at a time. It is
	 * deleted before each crop, after each copy and in onDestroy.
	 */
	public static final String TEMPFILENAME = "tialock_temp" + EXTNAME;
	/**
	 * Combined with an index and EXTNAME, this gives the saved names livephoto0.jpg to
	 * livephoto4.jpg in getFilesDir().
	 */
	public static final String FILENAME = "livephoto";
	public static final String TEMPFOLDER = Environment
			.getExternalStorageDirectory()
			+ "/.tialock";
	/**
	 * Preference key holding how many images have been saved so far in the current run.
	 */
	public static final String IMAGECOUNT = "image_count";
	public static final String IMAGECHANGE = "image_change";


	/**
	 * ImageGridList.startCrop sets this static before it launches this activity.
	 */
	public static int statusBarHeight = 0;

	/**
	 * Full display size in pixels, used both as the output size and as the aspect ratio. For
	 * example, a 1080x1920 screen gives a 1080:1920 crop, so the result matches the screen.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Position in imagePath of the image being cropped, and also the suffix of its saved file.
	 */
	private int index;
	private ArrayList<String> imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* compute image size */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Rect rectgle = new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;

		// Path list put by ImageGridList.startCrop, in the order the user picked the images.
		imagePath = this.getIntent().getStringArrayListExtra(CROPIMAGE);
		index = 0;
		
		// Clears old results first, so a shorter new selection does not leave stale files from an
		// earlier run.
		clearPrevImage();
		
		cropImage(index);
	}
	
	private void clearPrevImage()
	{
		// Five slots match the grid's limit of five selected images.
		for(int i=0; i<5; i++) {
			File savefile = new File(getFilesDir(), FILENAME + Integer.toString(i) + EXTNAME);
			if(savefile != null && savefile.exists()) {
				savefile.delete();
			}
		}
		// Resets the image total to -1, sets the saved count to 0 and raises the change flag
		// before any new image exists.
		MxThemeReflect.TOTAL_IMAGE = -1;
		DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(this), IMAGECOUNT, 0);
		DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(this), IMAGECHANGE, 1);
		DataManager.setPreferenceValueBoolean(DataManager.getSharedPreferences(this, "PORORO_SHAREDPREFERENCES"), "PORORO_IMAGE_EDIT", false);
	}

	private void cropImage(int index) {
		// A null entry ends the activity without cropping it or any later path.
		if (imagePath.get(index) == null) {
			Destroy();
		} else {
			if (!new File(TEMPFOLDER).exists()) {
				File pcdir = new File(TEMPFOLDER);
				pcdir.mkdirs();
			}
			File tempFile = new File(TEMPFOLDER, TEMPFILENAME);
			// A fresh empty temp file is created so that output left by an earlier crop cannot
			// pass as this result. If it can't be created, a toast is shown and the method returns
			// without finishing.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				errorPopup();
				return;
			}
			File orgFile = new File(imagePath.get(index));
			// Asks the crop app to write a JPEG scaled to the screen size into the temp file
			// through the "output" URI, rather than returning the image data.
			Intent pickintent = new Intent("com.android.camera.action.CROP");
			pickintent.setDataAndType(Uri.fromFile(orgFile), "image/*");
			pickintent.putExtra("crop", "true");
			pickintent.putExtra("outputX", mWidth);
			pickintent.putExtra("outputY", mHeight);
			pickintent.putExtra("aspectX", mWidth);
			pickintent.putExtra("aspectY", mHeight);
			pickintent.putExtra("scale", true);
			pickintent.putExtra("noFaceDetection", true);
			pickintent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			pickintent.putExtra("output", Uri.fromFile(tempFile));
			startActivityForResult(pickintent, GETCROP_IMAGE);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, such as a cancel, finishes the activity and skips the
		// remaining paths. Images already saved stay, with IMAGECOUNT already set.
		if (resultCode != Activity.RESULT_OK) {
			Destroy();
		} else if (requestCode == GETCROP_IMAGE) {
			// This flag is set for every OK crop result, before the temp file is checked.
			DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(this), "mx_list_background_update", "1");
			File tempFile = new File(TEMPFOLDER, TEMPFILENAME);
			if (tempFile != null && tempFile.exists() && tempFile.canRead() && tempFile.isFile()) {
				// A file under 100 bytes is treated as a failed crop: it is deleted and a toast is
				// shown. The index does not advance and no further crop is launched.
				if (tempFile.length() < 100) {
					tempFile.delete();
					errorPopup();
				} else {
					// For example, index 2 is saved as livephoto2.jpg.
					File savefile = new File(getFilesDir(), FILENAME + Integer.toString(index) + EXTNAME);
					if(savefile != null && savefile.exists()) {
						savefile.delete();
					}
					try {
						// A failure here is only logged; copy then tries to open the destination
						// itself.
						savefile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						copy(tempFile, savefile);
					} catch (IOException e) {
						e.printStackTrace();
						tempFile.delete();
						errorPopup();
						return;
					}
					tempFile.delete();
					// Count is index+1: after index 2 is saved the count is 3, and the toast shows
					// the same number.
					DataManager.setPreferenceValue(DataManager.getThemeSharedPreferences(this), IMAGECOUNT, index+1);
					saveToast(index+1);
					// The pre-increment moves the cursor before the comparison. With two paths,
					// saving index 1 makes index 2, which is not less than 2, so the activity
					// finishes.
					if(++index < imagePath.size()) {
						cropImage(index);
					}
					else {
						Destroy();
					}
				}
			} else {
				errorPopup();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The temp file is removed whether the run finished or was cancelled.
		File tempFile = new File(TEMPFOLDER, TEMPFILENAME);
		if(tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Copies the whole file with a channel transfer from offset 0 to the source size. The input is
	 * opened before the try, so if the source can't be opened nothing needs closing; otherwise
	 * finally closes both streams.
	 */
	public void copy(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			inStream.close();
			if (outStream != null) outStream.close();
		}
	}
	
	/**
	 * Finishes with the reverse of the slide used when launching the crop.
	 */
	private void Destroy()
	{
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}
	
	/**
	 * Only shows the message; callers decide whether the activity goes on.
	 */
	public void errorPopup() {
        Toast.makeText(this, R.string.mx_error_image_get, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Formats the image_save string with the 1-based number of the saved image.
	 */
	public void saveToast(int number) {
        Toast.makeText(this, getString(R.string.image_save,number), Toast.LENGTH_SHORT).show();
	}

}
