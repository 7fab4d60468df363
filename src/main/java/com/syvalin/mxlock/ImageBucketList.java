/*
 * Activity listing image folders from the media store, with a thumbnail and label on each row
 * after a first all-images row. onCreate reads a cursor sorted by bucket name into photoList, then
 * attaches the adapter and a CacheImageAsyncTask whose listener decodes thumbnails. Loading runs
 * only while the list is at rest. Tapping a row opens ImageGridList, and every row after the first
 * passes its bucket name along.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbetro.tialock.util.CacheImageAsyncTask;
import com.ralbetro.tialock.util.DisplayHelper;
import com.ralbetro.tialock.util.Utilities;

import java.util.ArrayList;

public class ImageBucketList extends Activity {
	/**
	 * Intent extra key under which the chosen bucket's label goes to ImageGridList.
	 */
	public static final String BUCKET_DISPLAY_NAME = "BUCKET_DISPLAY_NAME";

	private ImageBucketListAdapter mImageBucketListAdapter;
	private ListView mListView = null;
	private CacheImageAsyncTask mCacheImageAsyncTask;
	/**
	 * Pixel edge that fallback decodes scale toward, set to 90dp in onCreate.
	 */
	private int GridItemSize;
	/**
	 * Rows in display order: index 0 is the all-images entry, then one entry per added bucket row.
	 */
	private ArrayList<ImageData> photoList;
	private CacheImageAsyncTask.LoadListener mImageLoadListener = new CacheImageAsyncTask.LoadListener() {
		public Bitmap getBitmap(int id, String url) {
			// The media store's mini thumbnail is tried first; only when it is missing is the file
			// decoded with a power-of-two downsample.
			Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			if (b == null) {
				int scale = 1;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(url, options);
				if (options.outHeight > GridItemSize || options.outWidth > GridItemSize) {
					// Rounds the base-one-half log of target over the larger side to pick the
					// power of two. A 1440px image with GridItemSize 180 gives log(0.125)/log(0.5)
					// = 3, so inSampleSize is 8 and the result is about 180px.
					scale = (int) Math.pow(
								2,
								(int) Math.round(Math.log(GridItemSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}

				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				b = BitmapFactory.decodeFile(url, options);
			}
			return b;
		}

		public void onComplete() {
			// When the task finishes, the whole list is redrawn, so getView asks the task again
			// for every visible row.
			mImageBucketListAdapter.notifyDataSetChanged();
		}

		// Only a row still on screen is updated directly. The adapter position becomes a child
		// index by subtracting the first visible position: with first visible 5, position 7
		// updates child 2. Rows off screen get their image from getView when they are shown.
		public void onLoadImage(int position, int id, Bitmap image) {
			if (image != null) {
				int firstListItemPosition = mListView.getFirstVisiblePosition();
				int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;
				if (position >= firstListItemPosition && position <= lastListItemPosition) {
					int childIndex = position - firstListItemPosition;
					View v = mListView.getChildAt(childIndex);
					if (v != null) {
						ViewHolder viewHolder = (ViewHolder) v.getTag();
						if (viewHolder != null) {

							viewHolder.image.setImageBitmap(image);
						}
					}
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teemo_image_bucket_list);
		View v = findViewById(android.R.id.content);
		v.setBackgroundDrawable(new BitmapDrawable(DisplayHelper.getBackgroundImage(this)));

		String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		photoList = new ArrayList<ImageData>();

		Cursor cursor = Utilities.getMediaCursor(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String bucket;
				String bucketTemp = "";
				String title;
				String imgPath;
				int imageId;

				// The all-images entry takes the first row's image as its thumbnail and the
				// cursor's full row count as its count; the do-while below then reads that same
				// first row again for the bucket entries.
				ImageData allItem = new ImageData();
				imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				allItem.photoID = imageId;
				allItem.photoPath = imgPath;
				allItem.label = getString(R.string.teemo_image_all);
				allItem.count = cursor.getCount();
				photoList.add(allItem);

				do {
					imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

					// A row is added only at a bucket change, and only when the image has a
					// display name; with bucketTemp starting at "", an empty bucket name never
					// gets its own row, and images with no bucket name share one row.
					if (bucketTemp == null ? bucket != null : !bucketTemp.equals(bucket)) {
						if (title != null) {
							ImageData photo = new ImageData();
							photo.photoID = imageId;
							photo.photoPath = imgPath;
							photo.label = bucket;
							photoList.add(photo);
							// bucketTemp only moves when a row is added, so a bucket whose first
							// images lack a display name gets its entry, and its thumbnail, from
							// its first named image.
							bucketTemp = bucket;
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		mImageBucketListAdapter = new ImageBucketListAdapter();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mImageBucketListAdapter);

		// 90dp converted to pixels for the fallback decode in getBitmap.
		GridItemSize = (int) DisplayHelper.convertToPxFromDp(this, 90);
		mCacheImageAsyncTask = new CacheImageAsyncTask(21);
		mCacheImageAsyncTask.setLoadListener(mImageLoadListener);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Row 0 opens ImageGridList with no bucket extra. Other rows pass their label,
				// which is null for the entry of images with no bucket name.
				if (position == 0) {
					Intent intent = new Intent(getApplicationContext(), ImageGridList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}

				else {

					ImageData photo = (ImageData) mImageBucketListAdapter.getItem(position);
					if (photo != null) {
						Intent intent = new Intent(getApplicationContext(), ImageGridList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						intent.putExtra(BUCKET_DISPLAY_NAME, photo.label);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}

				}
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Loading runs only in the idle state; any other scroll state stops it.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mCacheImageAsyncTask.start();
					break;
				default:
					mCacheImageAsyncTask.stop();
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		DisplayHelper.setListViewForm(this, mListView);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	private class ImageBucketListAdapter extends BaseAdapter {

		public ImageBucketListAdapter() {

		}

		public int getCount() {
			return photoList.size();
		}

		public Object getItem(int position) {
			return photoList.get(position);
		}

		/**
		 * Always 0, so rows are identified by position only.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView through its ViewHolder tag. A bitmap from the task is shown, with a
		 * fade-in when animation is available; otherwise the image is cleared, so a recycled row
		 * doesn't keep the previous bucket's picture until onLoadImage fills it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View v;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.teemo_image_bucket_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) v.findViewById(R.id.item_image);
				viewHolder.label = (TextView) v.findViewById(R.id.label);
				v.setTag(viewHolder);
				viewHolder.image.setVisibility(View.VISIBLE);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}

			ImageData photo = photoList.get(position);
			Bitmap bt = mCacheImageAsyncTask.getImage(position, photo.photoID, photo.photoPath);
			if (bt != null) {
				viewHolder.position = position;
				viewHolder.image.setImageBitmap(bt);
				if (Utilities.getAvailableAnimation()) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
					animation.setFillAfter(true);
					viewHolder.image.startAnimation(animation);
				}
			} else {
				viewHolder.image.setImageBitmap(null);
				if (Utilities.getAvailableAnimation()) {
					viewHolder.image.clearAnimation();
				}
			}

			viewHolder.label.setText(photo.label);
			return v;
		}
	}

	private class ViewHolder {
		ImageView image;
		TextView label;
		/**
		 * -1 until getView first sets a bitmap on this row.
		 */
		int position = -1;
	}
}
