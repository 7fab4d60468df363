/*
 * Shows a three-column grid of either frame or sticker thumbnails, chosen by the launching
 * intent's type, and lets the user mark one cell or clear the mark. onCreate picks the resource
 * array, restores the selection from the intent or from saved preferences, and wires the adapter
 * and the image loader. The adapter asks CacheImageAsyncTask for each cell's bitmap, and the load
 * listener decodes resources and pushes finished bitmaps into visible cells. Pressing OK opens
 * PororoDetail with the chosen index, or offers to clear the saved choice when nothing is marked.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.GoogleAnalyticsHelper;
import com.ralbetro.tialock.util.CacheImageAsyncTask;
import com.ralbetro.tialock.util.CacheImageAsyncTask.LoadListener;
import com.ralbetro.tialock.util.DisplayHelper;
import com.ralbetro.tialock.util.Utilities;

public class PororoGridList extends Activity{
	/**
	 * Intent extra key for the chosen grid position, read in onCreate and sent on to PororoDetail.
	 */
	public static final String SELECT_INDEX = "SELECT_INDEX";
	/**
	 * Used as intent MIME type values rather than extras; onCreate compares getIntent().getType()
	 * against TYPE_FRAME only, so any other type shows stickers.
	 */
	public static final String TYPE_FRAME = "TYPE_FRAME";
	public static final String TYPE_STIKER = "TYPE_STIKER";
	
	/**
	 * Side length in pixels of each square cell, set to a third of the screen width in onCreate
	 * before the adapter inflates any cell.
	 */
	private int GridItemSize;
	private ImageButton mBtnOk;
	private CacheImageAsyncTask mCacheImageAsyncTask;
	private GridView mGridView;
	private PororoGridAdapter mListAdapter;
	/**
	 * Holds whichever dialog was built last, either the clear-setting one or the install prompt,
	 * and their button listeners dismiss it through this field.
	 */
	private TeemoDialog mTeemoDialog;
	private boolean isFrameType  = false;
	
	/**
	 * The grid position is the index into this array, not the number in the resource name, so
	 * position 20 is pororo_frame_list_24, and that index is what is saved and passed on.
	 */
	private final int[] mResIdFrame = {R.drawable.pororo_frame_list_01,R.drawable.pororo_frame_list_02,R.drawable.pororo_frame_list_03,R.drawable.pororo_frame_list_04,R.drawable.pororo_frame_list_05,R.drawable.pororo_frame_list_06,R.drawable.pororo_frame_list_07,R.drawable.pororo_frame_list_08,R.drawable.pororo_frame_list_09,R.drawable.pororo_frame_list_10,R.drawable.pororo_frame_list_11,R.drawable.pororo_frame_list_12,R.drawable.pororo_frame_list_13,R.drawable.pororo_frame_list_14,R.drawable.pororo_frame_list_15,R.drawable.pororo_frame_list_16,R.drawable.pororo_frame_list_17,R.drawable.pororo_frame_list_18,R.drawable.pororo_frame_list_19,R.drawable.pororo_frame_list_20,R.drawable.pororo_frame_list_24,R.drawable.pororo_frame_list_21,R.drawable.pororo_frame_list_22,R.drawable.pororo_frame_list_23};
	private final int[] mResIdSticker = {R.drawable.pororo_sticker_ballonkrong01,R.drawable.pororo_sticker_bear01,R.drawable.pororo_sticker_dancepety01,R.drawable.pororo_sticker_drawingeddy01,R.drawable.pororo_sticker_fightingpororo01,R.drawable.pororo_sticker_fish01,R.drawable.pororo_sticker_flowerkrong01,R.drawable.pororo_sticker_flowermokey01,R.drawable.pororo_sticker_flowerpety01,R.drawable.pororo_sticker_flowerrupy01,R.drawable.pororo_sticker_flyharry01,R.drawable.pororo_sticker_helloeddy01,R.drawable.pororo_sticker_hellopobi_01,R.drawable.pororo_sticker_krong01,R.drawable.pororo_sticker_krongfriend01,R.drawable.pororo_sticker_musicpetty01,R.drawable.pororo_sticker_pororofriend01,R.drawable.pororo_sticker_present01,R.drawable.pororo_sticker_presentpororo01,R.drawable.pororo_sticker_rodi01,R.drawable.pororo_sticker_rotatepipi01,R.drawable.pororo_sticker_rotatepopo01,R.drawable.pororo_sticker_santapororo01,R.drawable.pororo_sticker_shakepobi_01,R.drawable.pororo_sticker_soccerharry01,R.drawable.pororo_sticker_spin01,R.drawable.pororo_sticker_starrupy01,R.drawable.pororo_sticker_toto01,R.drawable.pororo_sticker_winkeddy01,R.drawable.pororo_sticker_pororotrio01};

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// Tapping the marked cell again clears the mark to -1, and tapping any other cell
			// moves it.
			if(mSelectPosition == position)
				mSelectPosition = -1;
			else
				mSelectPosition = position;
			
			// Redraws the cells so getView shows the overlay only on the new position.
			mListAdapter.notifyDataSetChanged();
			// Runs on every tap; the install prompt appears when the package is missing, but the
			// tap is recorded either way and the result is ignored.
			pororotvCheck(PororoGridList.this);
		}
	};
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				// -1 means nothing is marked, so OK becomes a request to clear the stored choice
				// instead of opening the detail screen.
				if(mSelectPosition == -1){
					removeSetting();
				}else{
					Intent intent = new Intent(getApplicationContext(),PororoDetail.class);
					// Passes the same frame or sticker type on so PororoDetail knows which array
					// the index refers to.
					intent.setType(getIntent().getType());
					intent.putExtra(SELECT_INDEX, mSelectPosition);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					finish();
				}
				break;
			case R.id.btn_cancel:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Index of the marked cell, or -1 for none, shared by the click listener, the OK handler and
	 * the adapter.
	 */
	private int mSelectPosition = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pororo_grid_list);

		View backgroundLayout = findViewById(R.id.parentLayout);
		backgroundLayout.setBackgroundDrawable(new BitmapDrawable(DisplayHelper.getBackgroundImage(this)));
		
		// For example, a screen 1080 pixels wide gives 360-pixel cells, three to a row.
		GridItemSize = this.getResources().getDisplayMetrics().widthPixels / 3;

		mBtnOk = (ImageButton) findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(mOnClickListener);
		ImageButton btncancel = (ImageButton) findViewById(R.id.btn_cancel);
		btncancel.setOnClickListener(mOnClickListener);
		
		TextView title = (TextView) findViewById(R.id.title);
		
		mGridView = (GridView) findViewById(R.id.GridView);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListAdapter = null;
		
		// An explicit index in the intent wins; the stored preference below is read only when the
		// extra is absent.
		mSelectPosition = getIntent().getIntExtra(SELECT_INDEX, -1);
		// The launching intent must carry a type, since getType() is dereferenced directly.
		if(getIntent().getType().equals(TYPE_FRAME)){
			isFrameType = true;
			title.setText(R.string.pororo_frame_title);
			mListAdapter = new PororoGridAdapter(R.layout.pororo_list_item_frame,mResIdFrame);

			if(mSelectPosition == -1){
				// Falls back to the last saved frame choice, which is -1 when nothing was saved or
				// the choice was cleared.
				mSelectPosition = DataManager.getSharedPreferences(this,"PORORO_SHAREDPREFERENCES").getInt("PORORO_TYPE_FRAME", -1);
			}
		}else{	
			title.setText(R.string.pororo_sticker_title);
			isFrameType = false;
			mListAdapter = new PororoGridAdapter(R.layout.pororo_list_item_sticker,mResIdSticker);

			if(mSelectPosition == -1){
				mSelectPosition = DataManager.getSharedPreferences(this,"PORORO_SHAREDPREFERENCES").getInt("PORORO_TYPE_STICKER", -1);
			}
		}
		
		mCacheImageAsyncTask = new CacheImageAsyncTask(21);
		mCacheImageAsyncTask.setLoadListener(ImageLoadListener);
		
		mGridView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Lets the loader work only while the grid is at rest and stops it during
					// touch scrolls and flings.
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
		mGridView.setAdapter(mListAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		
		// Scrolls the grid so a restored choice is on screen.
		if(mSelectPosition != -1){
			mGridView.setSelection(mSelectPosition);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back, cancel and the clear dialog all end here, reopening PororoPreferenceList before
		// super.onBackPressed() finishes this activity.
		Intent intent = new Intent(getApplicationContext(),PororoPreferenceList.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}
	
	private void removeSetting(){
		mTeemoDialog = new TeemoDialog(this);
		mTeemoDialog.setTitle(R.string.title_notsettingitem);
		mTeemoDialog.setMessage(R.string.msg_notsettingitem);
		mTeemoDialog.getMessageTextView().setGravity(Gravity.CENTER);
		mTeemoDialog.setHideNotMoreCheckBox();
		
		mTeemoDialog.setOnClickPositiveButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes -1 only under the key for the type being shown, so the other type's saved
				// choice is kept.
				if(isFrameType){
					DataManager.getSharedPreferences(PororoGridList.this,"PORORO_SHAREDPREFERENCES").edit().putInt("PORORO_TYPE_FRAME", -1).commit();
				}else{
					DataManager.getSharedPreferences(PororoGridList.this,"PORORO_SHAREDPREFERENCES").edit().putInt("PORORO_TYPE_STICKER", -1).commit();
				}
				
				mTeemoDialog.dismiss();
				onBackPressed();
			}
		});
		
		mTeemoDialog.setOnClickNegativeButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTeemoDialog.dismiss();
			}
		});
		
		mTeemoDialog.show();
		
	}
	private final String EVENT_ACTION ="INSTALL_POPUP"; 
	private final String PORORO_APP ="kr.co.iconix.pororotv";
	private boolean pororotvCheck(Context context){
		// Returns true without any dialog when the package is installed; otherwise shows a prompt
		// whose positive button logs an event and opens the store page for that package.
		if(Utilities.isPackageInstalled(context,PORORO_APP) == false){
			mTeemoDialog = new TeemoDialog(context);
			mTeemoDialog.setOnClickPositiveButton(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GoogleAnalyticsHelper.sendEvent(PororoGridList.this, EVENT_ACTION, PORORO_APP, false);
					Utilities.goMarket(getApplicationContext(), PORORO_APP);
					mTeemoDialog.dismiss();
				}
			});
			
			mTeemoDialog.setOnClickNegativeButton(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTeemoDialog.dismiss();
				}
			});
			
			mTeemoDialog.setTitle(R.string.pororo_deco_title);
			mTeemoDialog.setMessage(R.string.pororo_appinstall_msg);
			mTeemoDialog.getPositiveButton().setText(R.string.appinstall_msg);
			mTeemoDialog.setHideNotMoreCheckBox();
			mTeemoDialog.getMessageTextView().setGravity(Gravity.CENTER);
			mTeemoDialog.setTitleLineHide();
			mTeemoDialog.show();
			return false;
		}
		return true;
	}
	
	private class PororoGridAdapter extends BaseAdapter{
		private int[] list = null;
		private int mResId = 0;
		/**
		 * The layout and array are fixed for the adapter's life, so the grid shows one type only.
		 */
		public PororoGridAdapter(int resId,int[] objects) {
			list = objects;
			mResId = resId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Only newly inflated cells get a holder and fixed square size; recycled cells reuse
			// both through their tag.
			if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(mResId, null);
                
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);				
				viewHolder.select = (ImageView) convertView.findViewById(R.id.grid_item_select);			
				convertView.setTag(viewHolder);

				convertView.setLayoutParams(new GridView.LayoutParams(GridItemSize, GridItemSize));
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The position doubles as the loader's key string, so it is never empty and getBitmap
			// below will decode it.
			viewHolder.image.setImageBitmap(mCacheImageAsyncTask.getImage(position,list[position],String.valueOf(position)));
			// The overlay is set on every bind, since a recycled cell may still show another
			// position's mark.
			if(mSelectPosition == position){
				viewHolder.select.setVisibility(View.VISIBLE);
			}else{
				viewHolder.select.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public Object getItem(int position) {
			// Neither method is used by the code shown; cells are found by position alone.
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}		
	}
	
	private class ViewHolder {
		ImageView image;
		ImageView select;
	}
	
	private LoadListener ImageLoadListener = new LoadListener() {	
		@Override
		public void onLoadImage(int position,int id, Bitmap bitmap) {			
			if(bitmap != null){
				// Maps an adapter position to a child index; with the first visible position at 6
				// and 9 children the range is 6 to 14, and position 10 lands on child 4.
				int firstListItemPosition = mGridView.getFirstVisiblePosition();
		        int lastListItemPosition = firstListItemPosition + mGridView.getChildCount() - 1;
		        
		        // Bitmaps for cells scrolled out of view are dropped, because the child at that
		        // index now shows another position.
		        if ( position < firstListItemPosition || position > lastListItemPosition ) {
		        	return;
		        } else {
		            int childIndex = position - firstListItemPosition;
		            View v = mGridView.getChildAt(childIndex);
		            if(v != null){
		            	ImageView iv = (ImageView) v.findViewById(R.id.grid_item_image);
		            	if(iv != null)
		            	iv.setImageBitmap(bitmap);
		            }
		        }
			}
		}		
		@Override
		public void onComplete() {
			if(mListAdapter != null){
				// Rebinds all visible cells once loading ends, so getView can fetch images that
				// arrived for cells skipped above.
				mListAdapter.notifyDataSetChanged();
			}			
		}
		@Override
		public Bitmap getBitmap(int id,String key) {
			// A null or empty key yields no bitmap; otherwise the drawable resource id is decoded
			// at full size.
			if(key != null && !key.equals("")){
				return BitmapFactory.decodeResource(getResources(), id);
			}
			return null; 
		}
	};
}
