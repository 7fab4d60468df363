/*
 * Shows images from the device media store, either all of them or one bucket named in the intent,
 * as square cells a third of the screen wide, and lets the user pick up to five to hand to
 * ImageCrop. onCreate reads the cursor into a list of ImageData and wires the adapter, a
 * CacheImageAsyncTask that loads images only while scrolling is idle, and a one-time guide dialog.
 * The adapter owns the ordered selectItem list: each tap toggles a position, renumbers
 * ImageData.select so each badge shows pick order, and enables the crop button only while at least
 * one image is selected. startCrop passes the picked paths on in that order.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.util.CacheImageAsyncTask;
import com.ralbetro.tialock.util.DisplayHelper;
import com.ralbetro.tialock.util.Utilities;

import java.util.ArrayList;

public class ImageGridList extends Activity {

	private int GridItemSize;
	private GridView mGridView;
	private ImageGridListAdapter mImageGridListAdapter;

	private CacheImageAsyncTask mCacheImageAsyncTask;

	/**
	 * Supplies bitmaps to the cache task and pushes finished ones into whichever grid cell
	 * currently shows that position.
	 */
	private CacheImageAsyncTask.LoadListener mImageLoadListener = new CacheImageAsyncTask.LoadListener() {
		@Override
		public Bitmap getBitmap(int photoId, String photoPath) {
			// Tries the media store's mini thumbnail first and decodes the file itself only when
			// no thumbnail is returned.
			Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), photoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			if (bm == null) {
				int inSampleSize = 1;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// This first pass reads only the image bounds, to choose a sample size before
				// allocating pixels.
				BitmapFactory.decodeFile(photoPath, opt);

				if (opt.outHeight > GridItemSize || opt.outWidth > GridItemSize) {
					// Picks the power of two nearest to longest side / GridItemSize, because
					// log(x)/log(0.5) is -log2(x). For example, a 4000x3000 photo with 360-pixel
					// cells gives log2(11.1) ≈ 3.47, which rounds to 3, so the sample size is 8
					// and the decoded image is 500x375.
					inSampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(GridItemSize / (double) Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5d)));
				}
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = inSampleSize;
				opt.inDither = false;
				opt.inPreferQualityOverSpeed = false;
				bm = BitmapFactory.decodeFile(photoPath, opt);
			}
			return bm;
		}

		@Override
		public void onComplete() {
			// Redraws the visible cells so that getView can pick up the cached bitmaps.
			mImageGridListAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLoadImage(int position, int photoID, Bitmap bmp) {
			// get the visible ImageView.
			final int iBegPos = mGridView.getFirstVisiblePosition();
			final int iEndPos = iBegPos + mGridView.getChildCount() - 1;
			// Ignores bitmaps for positions that have scrolled off screen.
			if (position < iBegPos || position > iEndPos) {
				return;
			}
			// Maps the adapter position to a child index. For example, if position 12 is the first
			// visible one, position 14 is child 2.
			final int infoPosInChild = position - iBegPos;
			final View view = mGridView.getChildAt(infoPosInChild);
			final ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null && bmp != null) {
				holder.position = position;
				holder.image.setImageBitmap(bmp);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teemo_image_grid_list);
		// set background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View backgroundLayout = findViewById(android.R.id.content);
			// The background image is applied only on Ice Cream Sandwich and later.
			backgroundLayout.setBackgroundDrawable(new BitmapDrawable(DisplayHelper.getBackgroundImage(this)));
		}

		String bucketDisplayName = getIntent().getStringExtra(ImageBucketList.BUCKET_DISPLAY_NAME);

		mGridView = (GridView) findViewById(R.id.GridView);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		String columns[] = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID, };

		Cursor cur = null;
		final ArrayList<ImageData> photoList = new ArrayList<ImageData>();
		TextView label = (TextView)findViewById(R.id.label);
		// With no bucket name, every external image is listed and the label shows the "all"
		// string; otherwise the query is filtered by bucket display name. Both queries sort newest
		// first.
		if (bucketDisplayName == null) {
			cur = Utilities.getMediaCursor(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			bucketDisplayName = getString(R.string.teemo_image_all);
		} else {
			cur = Utilities.getMediaCursor(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[] { bucketDisplayName },
					MediaStore.Images.Media.DATE_ADDED + " DESC");
		}
		if(label != null) {
			label.setText(bucketDisplayName);
		}

		if (cur != null && cur.moveToFirst()) {
			int index_id = cur.getColumnIndex(MediaStore.Images.Media._ID);
			int index_data = cur.getColumnIndex(MediaStore.Images.Media.DATA);
			int index_display_name = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

			do {
				int photoID = cur.getInt(index_id);
				String photoPath = cur.getString(index_data);
				String displayName = cur.getString(index_display_name);

				// Rows with no display name are left out of the grid.
				if (displayName != null) {
					ImageData photo = new ImageData();
					photo.photoID = photoID;
					photo.photoPath = photoPath;
					// -1 marks the photo as not selected, which hides its badge in getView.
					photo.select = -1;
					photoList.add(photo);
				}
			} while (cur.moveToNext());
		}
		if (cur != null) cur.close();
		mImageGridListAdapter = new ImageGridListAdapter(photoList);
		mGridView.setAdapter(mImageGridListAdapter);
		// Cell size and decode target, for example 1080 / 3 = 360 pixels. Decoding reads it later,
		// so it only needs to be set before any load starts.
		GridItemSize = getResources().getDisplayMetrics().widthPixels / 3;

		mCacheImageAsyncTask = new CacheImageAsyncTask(21);
		mCacheImageAsyncTask.setLoadListener(mImageLoadListener);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Images load only while the grid is idle; touch scrolling and flinging stop the
				// loader.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mCacheImageAsyncTask.start();
					break;
				default:
					mCacheImageAsyncTask.stop();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mImageGridListAdapter.onItemClick(view, position);
			}
		});
		
		btnCrop = (ImageButton) findViewById(R.id.btn_crop);
		btnCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click with nothing selected is ignored, even though the button also stays
				// disabled until the first pick.
				if(mImageGridListAdapter.selectItem.size() != 0) {
					startCrop();
				}
			}
		});
		btnCrop.setEnabled(false);
		
		// The guide keeps appearing until the user closes it with its "not more" box ticked.
		int isShow = DataManager.getPreferenceValue(DataManager.getSharedPreferences(getApplicationContext()), GUIDE_SELECT_IMAGE, 0);
		if (isShow == 0) {
			mTeemoDialog = new TeemoDialog(this);
			mTeemoDialog.setOnClickPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeGuideDialog(); 					
				}
			});
			mTeemoDialog.setTitle(R.string.teemo_select_image_guide_title);
			
			TextView tv = mTeemoDialog.getMessageTextView();
			String dispStr = (String) this.getText(R.string.teemo_select_image_guide_message);
			Spannable spanRange = new SpannableString(dispStr);
			// Covers the $icon_crop$ token in the message with the crop button icon, drawn at half
			// its intrinsic size and aligned to the text baseline.
			String icon_text = "$icon_crop$";
			int startSpan, endSpan;
			startSpan = dispStr.indexOf(icon_text);
			endSpan = startSpan + icon_text.length();
			
			Drawable d = getResources().getDrawable(R.drawable.tialock_btnpicedit);
			d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
			ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
			spanRange.setSpan(span, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spanRange);
			
			mTeemoDialog.show();
		}
	}

	private class ViewHolder {
		ImageView image;
		ImageView select;
		/**
		 * Adapter position whose bitmap is shown, or -1 while the cell has none.
		 */
		int position = -1;
	}

	private class ImageGridListAdapter extends BaseAdapter {
		/**
		 * Number badges for selection slots 0 to 4, indexed by ImageData.select.
		 */
		private int[] resId = {
				R.drawable.tialcock_thumbs1,
				R.drawable.tialcock_thumbs2,
				R.drawable.tialcock_thumbs3,
				R.drawable.tialcock_thumbs4,
				R.drawable.tialcock_thumbs5
		};

		private ArrayList<ImageData> photoList;
		/**
		 * Selected adapter positions in pick order; its size is capped at five by onItemClick.
		 */
		public ArrayList<Integer> selectItem;

		public ImageGridListAdapter(ArrayList<ImageData> list) {
			photoList = list;
			selectItem = new ArrayList<Integer>();
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void onItemClick(View view, int position) {
			// Tapping a selected photo removes it and renumbers the rest. For example, with [7, 3,
			// 9] selected, tapping 3 leaves [7, 9], and photo 9's slot drops from 2 to 1.
			for(int i=0;i<selectItem.size();i++){
				if(selectItem.get(i) == position) {
					photoList.get(position).select = -1;
					selectItem.remove(i);
					updateSelectItems();
					notifyDataSetChanged();
					return;
				}
			}
			// A new pick beyond five is ignored.
			if(selectItem.size() < 5) {
				selectItem.add(position);
				updateSelectItems();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Paths in pick order, so ImageCrop saves the first picked image as livephoto0.
		 */
		public ArrayList<String> getSelectItems() {
			ArrayList<String> ret = new ArrayList<String>();
			for(int i=0; i< selectItem.size(); i++) {
				ImageData photoData = photoList.get(selectItem.get(i));
				ret.add(photoData.photoPath);
			}
			return ret;
		}
		
		/**
		 * Rewrites each selected photo's slot from its place in the list. A deselected photo's
		 * slot must be reset to -1 by the caller, since it is no longer in the list.
		 */
		public void updateSelectItems() {
			for(int i=0; i< selectItem.size(); i++) {
				photoList.get(selectItem.get(i)).select = i;
			}
			if(selectItem.size() == 0) {
				btnCrop.setEnabled(false);
			}
			else {
				btnCrop.setEnabled(true);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View _view = convertView;
			// Only newly inflated cells get a holder and a fixed square size; recycled cells reuse
			// the holder stored in their tag.
			if (_view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_view = inflater.inflate(R.layout.teemo_image_grid_list_item, null);
				holder = new ViewHolder();

				holder.image = (ImageView) _view.findViewById(R.id.grid_item_image);
				holder.select = (ImageView) _view.findViewById(R.id.grid_item_select);
				
				_view.setTag(holder);

				holder.image.setVisibility(View.VISIBLE);
				
				_view.setLayoutParams(new AbsListView.LayoutParams(GridItemSize, GridItemSize));
			} else {
				holder = (ViewHolder) _view.getTag();
			}

			ImageData photo = photoList.get(position);
			// Uses the cache task's bitmap when it has one; otherwise the cell is cleared and
			// marked with position -1.
			Bitmap bt = mCacheImageAsyncTask.getImage(position, photo.photoID, photo.photoPath);
			if (bt != null) {
				holder.position = position;
				holder.image.setImageBitmap(bt);
				if(Utilities.getAvailableAnimation()) {
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
					anim.setFillAfter(true);
					holder.image.startAnimation(anim);
				}
			}
			else {
				holder.position = -1;
				holder.image.setImageBitmap(null);
				if(Utilities.getAvailableAnimation()) {
					holder.image.clearAnimation();
				}
			}
			if(photo.select == -1) {
				holder.select.setVisibility(View.INVISIBLE);
			}
			else {
				holder.select.setVisibility(View.VISIBLE);
				// The slot doubles as the index into resId, so it stays between 0 and 4.
				holder.select.setImageResource(resId[photo.select]);
			}
			return _view;
		}
	}
	
	private TeemoDialog mTeemoDialog;
	private static final String GUIDE_SELECT_IMAGE = "guide_select_image_not_more";
	private ImageButton btnCrop;
	
	private void closeGuideDialog() {
		// The "not more" choice is saved only if the box is ticked, so closing without it shows
		// the guide again next time.
		if(mTeemoDialog.getIsCheckedNotMore()) {
			DataManager.setPreferenceValue(DataManager.getSharedPreferences(getApplicationContext()), GUIDE_SELECT_IMAGE, 1);
		}
		mTeemoDialog.dismiss();
		mTeemoDialog = null;
	}
	
	private void startCrop() {
		// Stores the status bar height in ImageCrop's static before launching it.
		ImageCrop.statusBarHeight = DisplayHelper.getStatusBarHeight(this);
		Intent intent = new Intent(getApplicationContext(),ImageCrop.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putStringArrayListExtra(ImageCrop.CROPIMAGE, mImageGridListAdapter.getSelectItems());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		// The grid finishes after launching the crop, so the selection screen is not kept behind
		// it.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(),ImageBucketList.class);
		// Returns to the bucket list, reusing it from the stack if it is there, and the bucket
		// list keeps no history entry.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

}
