/*
 * Shows the lock-screen theme picker as a three-column grid and applies the theme the user
 * chooses. Each rebuild runs through mListUpdateRunnable, which builds either the installed-theme
 * list or the downloadable-theme list, inserts two ad slots, and sets a new ThemeListAdapter.
 * Thumbnails are decoded off the visible path by mCacheImageAsyncTask through
 * ThemeImageLoadListener and pushed into visible cells. Picking a theme opens a detail overlay;
 * Apply asks the theme package for a result, checks its required version, saves the choice, shows
 * an interstitial ad, and only then restarts or shows the lock screen through StartScreenLock.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.fsn.cauly.CaulyNativeAdHelper;
import com.fsn.cauly.CaulyNativeAdView;
import com.fsn.cauly.CaulyNativeAdViewListener;
import com.zalvedor.costperlib.base.McoreCP;
import com.ralbetro.tialock.GoogleAnalyticsHelper;
import com.ralbetro.tialock.SynchSuperviserHelper;
import com.ralbetro.tialock.SynchSuperviserHelper.SynchTheme;
import com.ralbetro.tialock.TiaLockMainEventListener;
import com.ralbetro.tialock.util.AppliftHelperData;
import com.ralbetro.tialock.util.CacheImageAsyncTask;
import com.ralbetro.tialock.util.CaulyAdHelper;
import com.ralbetro.tialock.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Runs inside the tab activity returned by MxLockMainTabActivity.getTabActivity(), which it uses
 * for Applift events, tab resets, background updates and starting the lock screen.
 */
public class ThemeGridList_backup extends Activity {
	public final String LOG_TAG = this.getClass().getSimpleName();
	/**
	 * Request code passed to startActivityForResult in ApplyThemeProgress and matched in
	 * onActivityResult.
	 */
	public final static int RESULT_THEME = 1;
	/**
	 * Static one-shot flag: when it is set before this activity resumes, onResume switches to the
	 * downloadable list and then clears it.
	 */
	public static boolean STARTMODE_MOREPAGE = false;

	private ImageView mSelectThemeDetailImageView;
	private GridView mThemeGridList;
	private ThemeListAdapter mThemeListAdapter;
	/**
	 * One third of the screen width in pixels, used as the width of every grid cell; the height is
	 * this times 1.6666.
	 */
	private int GridItemSize;
	private CaulyNativeAdView mCaulyNativeAdView;
	private CaulyNativeAdViewListener mCaulyNativeAdViewListener;
	/**
	 * Package of the theme currently applied, as opposed to mSelectTheme, which holds the package
	 * picked in the detail overlay.
	 */
	private String mSelectedTheme;
	private CacheImageAsyncTask mCacheImageAsyncTask;
	private View mSelectThemeDetailView;
	/**
	 * Drives the rotating image shown in the Cauly slot; getView hands it the slot's image view.
	 */
	McoreCP mMcoreCP;

	// 광고 관련
	public static final String PACKAGE_CAULY = "Cauly";
	public static final String PACKAGE_APPLIFT = "Applift";

	private static enum MODE {
		/**
		 * Grid of installed themes, headed by the MORE button.
		 */
		THEME_LIST,// 테마 리스트 보기
		/**
		 * Grid of synced themes not yet installed, headed by the MORE_BACK button.
		 */
		MORE_LIST
		// 테마 추가적으로 보기
	}

	/**
	 * The type constants double as adapter view types, so they must stay contiguous from 0 and
	 * match the order of Names, whose length is the view type count.
	 */
	private static class ThemeInfoType {
		public final static int NORMAL = 0;// 사용중이지 않은 테마
		public final static int MORE = 1;// 더보기 버튼
		public final static int MORE_BACK = 2;// 돌아가기 버튼
		public final static int NOTINSTALL = 3;// 설치안된 테마
		public final static int CAULY = 4;// 옵저버 타입(카울리 광고)
		public final static int APPLIFT = 5;// 옵저버 타입(어플리프트 광고)
		public final static int SELETECT = 6;// 사용중인 테마
		/**
		 * Placeholder ad slot that has no ad yet; an arriving ad turns it into CAULY or APPLIFT in
		 * place.
		 */
		public final static int NOT_LOAD = 7;
		public final static String Names[] = { 
				"NORMAL", 
				"MORE", 
				"MORE_BACK",
				"NOTINSTALL", 
				"CAULY", 
				"APPLIFT", 
				"SELETECT",
				"NOT_LOAD"
		};

		/**
		 * Returned by getViewTypeCount, so every ThemeInfo.type must be below this value (8).
		 */
		public final static int SIZE = Names.length;

		/**
		 * Used to build analytics action names; a type at or beyond Names.length gives null.
		 */
		public static String getName(int type) {
			String r=null;
			
			if(type<Names.length)
				r = Names[type];
			
			return r;
		}
	}

	public class ThemeInfo {
		/**
		 * Key for image lookup and click handling; the ad slots use the PACKAGE_CAULY or
		 * PACKAGE_APPLIFT strings here, and placeholders use the empty string.
		 */
		public String packagename;
		public String name;
		/**
		 * Set only for synced downloadable themes; it shows the animated "new" badge in getView.
		 */
		public boolean isNew = false;
		public int type = ThemeInfoType.NORMAL;
	}

	public String getSelectedTheme() {
		return mSelectedTheme;
	}

	public void setSelectedTheme(String mSelectedTheme) {
		this.mSelectedTheme = mSelectedTheme;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teemo_theme_grid_list);
		
		// Loads the applied theme's package before the first list build, so getThemeList can mark
		// and move it.
		setSelectedTheme(MxLockManager.getSelectPackage(getApplicationContext()));
		
		GridItemSize = getResources().getDisplayMetrics().widthPixels / 3;
		
		FrameLayout parentView = (FrameLayout) findViewById(R.id.ParentView);
		// The detail overlay is inflated once, added on top of the grid inside ParentView, and
		// kept hidden until a theme is clicked.
		mSelectThemeDetailView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_select_detail, null);
		parentView.addView(mSelectThemeDetailView);
		mSelectThemeDetailView.setVisibility(View.GONE);
		
		mThemeGridList = (GridView) findViewById(R.id.GridView);
		mThemeGridList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onThemeItemClick(position);
			}
		});
		mThemeGridList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Image loader that feeds grid thumbnails; it is cleared before every adapter swap.
		mCacheImageAsyncTask = new CacheImageAsyncTask(12);
		mCacheImageAsyncTask.setLoadListener(ThemeImageLoadListener);		

		mThemeGridList.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Decoding runs only while the grid is idle and stops during scrolling or
				// flinging, so cell images are filled in once the user stops.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					mCacheImageAsyncTask.start();
					break;
				default:
					mCacheImageAsyncTask.stop();
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {			}
		});
		// Needs mSelectThemeDetailView inflated above, since it looks up the overlay's image view
		// and buttons.
		makeSelectThemeDetail();//테마 선택시 디테일 화면 만들기
		
		mMcoreCP = new McoreCP(this);
		// Sets up the rolling image module before any Cauly cell is drawn, as getView calls into
		// mMcoreCP for that cell.
		mMcoreCP.createModule(getPackageName(), 1, new String[] { "pic3" });
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Drops the native ad view so the next list build requests a fresh ad, and unregisters the
		// Applift listener that addEmptyBannerSlot registers on each rebuild.
		clearCaulyNativeAdView();
		appliftRemoveEvent();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While a theme apply is in progress (from ApplyTheme until StartScreenLock), resuming
		// must not rebuild the list, because ApplyTheme still reads the item at
		// mSelectThemePosition and the ad flow is pending.
		if(!isLockListUpdate){
			closeSelectThemeDetail();//테마 상세보기 화면 닫기
			// The flag only pushes the normal list over to the downloadable list; it is cleared
			// either way so it acts once.
			if (ThemeGridList_backup.STARTMODE_MOREPAGE && LIST_MODE == MODE.THEME_LIST) {
				LIST_MODE = MODE.MORE_LIST;
			}
			ThemeGridList_backup.STARTMODE_MOREPAGE = false;

			// Every resume rebuilds the grid, which also refreshes the sync data and the ad slots.
			onCompleteSynchData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private ThemeInfo findAppliftItem() {
		// Only positions 2 to 4 are scanned, capped by the item count; for example, with 4 items
		// the loop checks positions 2 and 3.
		int len = mThemeListAdapter.getCount() > 5 ? 5 : mThemeListAdapter.getCount();
		ThemeInfo info = null;
		for (int i = 2; i < len; i++) {
			info = mThemeListAdapter.getItem(i);

			if ( info.packagename.equals(ThemeGridList_backup.PACKAGE_APPLIFT) )
				return info;
			
		}

		return null;
	}

	/**
	 * Chooses which list mListUpdateRunnable builds; toggled by the position-0 button and by Back.
	 */
	private MODE LIST_MODE = MODE.THEME_LIST;
	/**
	 * Refreshed at the start of every rebuild; null means no sync data, which leaves the
	 * downloadable list empty apart from ad slots and makes image lookups fall back to package
	 * resources.
	 */
	private SynchSuperviserHelper.SynchData mSynchData = null;

	// image loader
	private CacheImageAsyncTask.LoadListener ThemeImageLoadListener = new CacheImageAsyncTask.LoadListener() {
		
		// Called by the loader to decode one thumbnail for a cache key, which is the item's
		// package name or an ad slot name.
		@Override
		public Bitmap getBitmap(int position, String key) {
			Bitmap b = null;
			
			if(key==null || key.equals(""))
				return b;
			
			// A file path exists for the Applift banner and for synced themes; otherwise the image
			// is read from the theme package itself.
			String filePath = getThemeImageFileName(key);
			tLog.e(key+" // filePath : "+filePath);
			if (filePath != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				b = BitmapFactory.decodeFile(filePath, opt);
			} else {
				Context c = null;
				try {
					// Fails for keys that are not installed packages, such as the Cauly slot name,
					// leaving c null and the result null.
					c = createPackageContext(key, 0);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				
				if (c != null) {
					int imageid = c.getResources().getIdentifier("screenshot1", "drawable", key);
					
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// Decodes the packaged screenshot at half width and half height to save memory
					// in the grid; the detail overlay loads it at full size separately.
					opt.inSampleSize = 2;
					b = BitmapFactory.decodeResource(c.getResources(), imageid, opt);
				}
			}
				
			return b;
		}
		
		@Override
		public void onLoadImage(int position, int viewType, Bitmap bitmap) {
			if(bitmap!=null){
				// Converts an adapter position to a child index among the visible cells; for
				// example, with first visible 6 and 9 children the range is 6 to 14, and position
				// 8 maps to child 2.
				int firstListItemPosition = mThemeGridList.getFirstVisiblePosition();
				int lastListItemPosition = firstListItemPosition + mThemeGridList.getChildCount() - 1;
				
				// A cell scrolled off screen is skipped, since its view may now be recycled for
				// another position.
				if (position < firstListItemPosition || position > lastListItemPosition) {
					return;// 범위 체크
				} else {
					int childIndex = position - firstListItemPosition;
					
					View v = mThemeGridList.getChildAt(childIndex);
					
					if(v!=null){
						ImageView iv = ((ImageView) v.findViewById(R.id.grid_item_image));

						if (iv != null) {
							iv.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
		
		@Override
		public void onComplete() {
			// Redraws the grid once the loader finishes, so cells that were off screen when their
			// image arrived pick it up in getView.
			if(mThemeListAdapter!=null)
				mThemeListAdapter.notifyDataSetChanged();
		}
	};

	// TIALOCK MAIN EVENT
	TiaLockMainEventListener mTiaLockMainEventListener = new TiaLockMainEventListener() {

		// Receives Applift results from the tab activity while this screen is registered; only
		// portrait banners are used.
		@Override
		public void onAppLiftUpdate(AppliftHelperData aAppliftHelperData) {
			if (aAppliftHelperData != null) {
				tLog.e(
						aAppliftHelperData.isPortraitBanner+" "+
						aAppliftHelperData.status+" "+
						aAppliftHelperData.isSuccess+" "+
						aAppliftHelperData.isInstalled
						);
				
				if (aAppliftHelperData.isPortraitBanner) {
					mAppliftHelperData = aAppliftHelperData;
					
					// Fills the placeholder recorded by addEmptyBannerSlot; a slot that already
					// shows Applift keeps its type but still gets its image refreshed below.
					if(mThemeListAdapter!=null && mThemeListAdapter.getItem(mBannerSlotIndex)!=null){
						if(mThemeListAdapter.getItem(mBannerSlotIndex).type==ThemeInfoType.NOT_LOAD){
							mThemeListAdapter.getItem(mBannerSlotIndex).packagename = ThemeGridList_backup.PACKAGE_APPLIFT;
							mThemeListAdapter.getItem(mBannerSlotIndex).name = aAppliftHelperData.name;
							mThemeListAdapter.getItem(mBannerSlotIndex).type = ThemeInfoType.APPLIFT;
						}
						
						mCacheImageAsyncTask.isFisrt = true;
						// Evicts the cached "Applift" bitmap so the new banner is decoded from its
						// file instead of reusing the old image.
						mCacheImageAsyncTask.removeBitmap(ThemeGridList_backup.PACKAGE_APPLIFT);
						mThemeListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	private AppliftHelperData mAppliftHelperData = null;
	/**
	 * Position of the Applift slot in the current list, written by addEmptyBannerSlot on every
	 * build.
	 */
	private int mBannerSlotIndex = 0;
	private Handler mListUpdateHandler = new Handler();
	/**
	 * Rebuilds the adapter for the current mode on the main thread; both builders rely on
	 * mSynchData being refreshed first.
	 */
	private Runnable mListUpdateRunnable = new Runnable() {
		public void run() {
			mSynchData = SynchSuperviserHelper.getCurrentSynchData(getApplicationContext());
			if (LIST_MODE == MODE.MORE_LIST) {
				setMoreThemeListAdapter();
			} else if(LIST_MODE == MODE.THEME_LIST){
				setThemeListAdapter();
			}
		}
	};

	// 광고 관련 변수 끝...

	private void toggleListMode() {
		// Position 0 holds MORE in one mode and MORE_BACK in the other, so a click there and a
		// Back press in the downloadable list both flip the mode and rebuild.
		if (LIST_MODE == MODE.THEME_LIST) {
			LIST_MODE = MODE.MORE_LIST;
		} else if (LIST_MODE == MODE.MORE_LIST) {
			LIST_MODE = MODE.THEME_LIST;
		}

		onCompleteSynchData();
	}

	private void addCaulyThemeInfo() {
		// Only a NOT_LOAD placeholder at position 2 is turned into the Cauly slot; an existing
		// CAULY item is left as is.
		if (mThemeListAdapter != null && mThemeListAdapter.getItem(2)!=null && mThemeListAdapter.getItem(2).type==ThemeInfoType.NOT_LOAD) {
			mThemeListAdapter.getItem(2).packagename = ThemeGridList_backup.PACKAGE_CAULY;
			mThemeListAdapter.getItem(2).name = ThemeGridList_backup.PACKAGE_CAULY;
			mThemeListAdapter.getItem(2).type = ThemeInfoType.CAULY;
		}
	}

	private void makeCaulyNativeAdView() {
		// The listener is built once per activity; the ad view is built and a request sent only
		// while no ad view is held, which onPause and ApplyTheme reset.
		if( CaulyAdHelper.getAvailableCauly() ){//카울리 광고를 사용할 수 있을 경우
			// 광고 관련
			if (mCaulyNativeAdViewListener == null) {
				mCaulyNativeAdViewListener = new CaulyNativeAdViewListener() {
	
					@Override
					public void onReceiveNativeAd(CaulyNativeAdView adView, boolean isChargeableAd) {
						tLog.e("onReceiveNativeAd");
	
						// 카울리 광고 붙이기
						CaulyNativeAdHelper.getInstance().add(getApplicationContext(), mThemeGridList, 2, adView);
	
						// Inserts the received native ad into the grid at position 2, then turns
						// the placeholder item there into a CAULY item so getView treats it as the
						// ad cell.
						addCaulyThemeInfo();
						mThemeListAdapter.notifyDataSetChanged();
					}
	
					@Override
					public void onFailedToReceiveNativeAd(CaulyNativeAdView adView, int errorCode, String errorMsg) {
						tLog.e("onFailedToReceiveNativeAd");
					}
				};
			}
	
			if (mCaulyNativeAdView == null) {				
				tLog.e("makeCaulyNativeAdView : mCaulyNativeAdView is null");
				mCaulyNativeAdView = new CaulyNativeAdView(this);
				mCaulyNativeAdView.setAdInfo(CaulyAdHelper.getCaulyAdInfoNative());
				mCaulyNativeAdView.setAdViewListener(mCaulyNativeAdViewListener);
				mCaulyNativeAdView.request();
				
				CaulyAdHelper.isAlive = true;
			}
		}
	}

	private void clearCaulyNativeAdView() {
		tLog.e("clearCaulyNativeAdView()");
		if (mCaulyNativeAdView != null) {
			tLog.e("mCaulyNativeAdView.isAttachedtoView() : " + mCaulyNativeAdView.isAttachedtoView());
			// Only the reference is dropped; the next addEmptyBannerSlot then creates and requests
			// a new ad view.
			mCaulyNativeAdView = null;
		}
	}

	private void setMoreThemeListAdapter() {
		if (mThemeListAdapter != null)
			mThemeListAdapter.clear();

		// Clears loader state tied to the old adapter's positions before the new list takes over.
		mCacheImageAsyncTask.clear();
		mThemeListAdapter = new ThemeListAdapter(getApplicationContext(), R.layout.teemo_theme_grid_list_item, getMoreThemeList());
		mThemeGridList.setAdapter(mThemeListAdapter);
	}

	private void setThemeListAdapter() {
		if (mThemeListAdapter != null)
			mThemeListAdapter.clear();

		mCacheImageAsyncTask.clear();
		mThemeListAdapter = new ThemeListAdapter(getApplicationContext(), R.layout.teemo_theme_grid_list_item, getThemeList());
		// Turns off ArrayAdapter's automatic refresh on add or remove, so changes to this list
		// need an explicit notifyDataSetChanged.
		mThemeListAdapter.setNotifyOnChange(false);
		mThemeGridList.setAdapter(mThemeListAdapter);
	}

	private void appliftSetEvent() {
		// Registered on each list build and removed in onPause; the tab activity's listener
		// handling decides what happens to repeated registration.
		MxLockMainTabActivity.getTabActivity().addEventListener(mTiaLockMainEventListener);
	}

	private void appliftRemoveEvent() {
		MxLockMainTabActivity.getTabActivity().removeEventListener(mTiaLockMainEventListener);
	}

	/**
	 * Builds the list as MORE at 0, this app's own default theme at 1, then every installed theme
	 * activity answering the THEME intent, then the two ad slots.
	 */
	private ArrayList<ThemeInfo> getThemeList() {
		ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();
		ThemeInfo info = null;

		int idx = 0;
		int count = 0;

		info = new ThemeInfo();
		info.packagename = "";
		info.name = "";
		info.type = ThemeInfoType.MORE;
		list.add(info);

		info = new ThemeInfo();
		info.packagename = getPackageName();
		info.name = getString(R.string.theme_name);
		info.type = ThemeInfoType.NORMAL;
		list.add(info);

		Intent intent = new Intent("com.syvalin.mxlock.THEME");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		String name = null;

		// List index of the next resolved theme, starting after MORE and the default theme, so idx
		// records where the applied theme sits.
		count = 2;
		PackageManager pm = getPackageManager();
		List<ResolveInfo> mResolveList = pm.queryIntentActivities(intent, 0);
		// The resolved themes are listed in reverse of the order the package manager returns.
		Collections.reverse(mResolveList);
		
		for(ResolveInfo ri : mResolveList) {
			 
			 info = new ThemeInfo();
			 name = ri.loadLabel(pm).toString();
			 
			 // Labels containing these markers lose a fixed-length leading part (13 or 15
			 // characters); shorter labels keep their full text.
			 if(name.contains("MxLock") && name.length() > 13){
				 name = name.substring(13, name.length());
			 } else if (name.contains("Tia") && name.length() > 15){
				 name = name.substring(15, name.length());
			 }

			info.packagename = ri.activityInfo.packageName;
			info.name = name;
			info.type = ThemeInfoType.NORMAL;
			 list.add(info);
			
			if( info.packagename.equals( getSelectedTheme() ) ){
				idx = count;
				info.type = ThemeInfoType.SELETECT;
			}
			
			count++;
		} 

		// idx stays 0 when no installed theme matches the applied package; the default theme at
		// index 1 is then marked selected and, if it was not already the saved package, saved and
		// the lock content rebuilt.
		if(idx==0){// 기기에 저장된 테마가 없음
			info = list.get(1);
			info.type = ThemeInfoType.SELETECT;
			
			if( !info.packagename.equals( getSelectedTheme() ) ){
				MxLockManager.setSelectTheme(getApplicationContext(), info.name);
				MxLockManager.setSelectPackage(getApplicationContext(), info.packagename);
				setSelectedTheme(info.packagename);
				if(MxLockService.GetService()!=null)
					MxLockService.GetService().MakeSmaxContent(getApplicationContext());
			}
		}else if(idx>1){// 기기에 저장된 테마는 있는데 가장 위에 있질 않음
			// Moves the applied theme to index 1 so it shows first after MORE; for example, [MORE,
			// own, A, B] with B applied becomes [MORE, B, own, A].
			info = list.remove(idx);
			info.type = ThemeInfoType.SELETECT;
			list.add(1, info);
		}

		// 배너 광고 붙일 자리의 아이템 생성
		addEmptyBannerSlot(list);
		return list;
	}

	private ArrayList<ThemeInfo> getMoreThemeList() {
		ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();
		ThemeInfo info = null;

		// Without sync data nothing but the ad slots is added, so the list has no MORE_BACK button
		// at position 0.
		if (mSynchData != null) {
			info = new ThemeInfo();
			info.packagename = "com.syvalin.mxlock.new_theme";
			info.name = "";
			info.type = ThemeInfoType.MORE_BACK;
			list.add(info);

			// Lists every synced theme that is not installed on the device, in the map's iteration
			// order.
			Iterator<Entry<String, SynchTheme>> set_iterator = mSynchData.themes.entrySet().iterator();
			SynchTheme st = null;

			while (set_iterator.hasNext()) {
				st = set_iterator.next().getValue();
				if (!Utilities.isPackageInstalled(getPackageManager(), st.packageName)) {
					info = new ThemeInfo();
					info.packagename = st.packageName;
					info.name = st.name;
					info.isNew = st.isNew;
					info.type = ThemeInfoType.NOTINSTALL;

					list.add(info);
				}
			}
		}

		// 배너 광고 붙일 자리의 아이템 생성
		addEmptyBannerSlot(list);
		return list;
	}

	/**
	 * The Cauly slot goes in at index 2, or at the end of a shorter list.
	 */
	private void addEmptyBannerSlot(ArrayList<ThemeInfo> list) {
		// The Cauly slot is CAULY straight away when the helper reports an ad can sit at position
		// 2 of this grid, otherwise a NOT_LOAD placeholder that addCaulyThemeInfo fills later.
		ThemeInfo info = new ThemeInfo();

		// CAULY
		if (CaulyNativeAdHelper.getInstance().isAdPosition(mThemeGridList, 2)) {// 카울리 광고가
																				// 붙을 수
																				// 있는 리스트 뷰라
																				// 판단된다면
			info.packagename = PACKAGE_CAULY;
			info.name = PACKAGE_CAULY;
			info.type = ThemeInfoType.CAULY;
		} else {
			info.packagename = "";
			info.name = "";
			info.type = ThemeInfoType.NOT_LOAD;
		}

		list.add(Math.min(2, list.size()), info);

		info = new ThemeInfo();
		// Uses the last Applift data received, so the slot appears ready on rebuilds after the
		// first update.
		if (mAppliftHelperData != null) {//어플리프트에서 데이터를 가져온 상태
			info.packagename = PACKAGE_APPLIFT;
			info.name = mAppliftHelperData.name;
			info.type = ThemeInfoType.APPLIFT;
		} else {
			info.packagename = "";
			info.name = "";
			info.type = ThemeInfoType.NOT_LOAD;
		}

		// The Applift slot goes at index 5 when more than 5 items exist, otherwise at the end; for
		// example, 3 themes plus MORE make 4 items, the Cauly slot makes 5, so Applift is appended
		// at index 5.
		if (list.size() > 5) {//마지막 포지션이 아닐 경우
			mBannerSlotIndex = 5;
			list.add(5, info);
		} else {//마지막 포지션일 경우
			mBannerSlotIndex = list.size();
			list.add(info);
		}

		// 광고 관련 변수 준비
		makeCaulyNativeAdView();
		// Both ad sources are set up after the slots exist, because their callbacks fill the slots
		// by position.
		appliftSetEvent();
	}
	
	private Boolean isLockListUpdate = false;
	
	private void onCompleteSynchData() {
		// The uptime given has already passed, so the rebuild runs as soon as the main queue
		// reaches it rather than inside the calling callback.
		mListUpdateHandler.postAtTime(mListUpdateRunnable, 100);
	}

	private String getThemeImageFileName(String packagename) {
		// Cauly yields null; Applift uses the saved banner file under files/banner; synced themes
		// use their downloaded image under files/theme; anything else yields null so getBitmap
		// reads the package's own screenshot.
		String path = null;
		if (packagename.equals(PACKAGE_CAULY)) {
		} else if (packagename.equals(PACKAGE_APPLIFT)) {
			// Needs mAppliftHelperData, which is set whenever an APPLIFT item exists because both
			// are set together in onAppLiftUpdate and addEmptyBannerSlot.
			path = getFilesDir() + "/banner/" + mAppliftHelperData.local_banner_portrait;
		} else {
			if (mSynchData != null) {
				SynchTheme st = mSynchData.themes.get(packagename);

				if (st != null) {
					path = getFilesDir() + "/theme/" + st.img_filename;
				}
			}
		}

		return path;
	}

	private void onThemeItemClick(final int position) {
		// Position 0 is always the MORE or MORE_BACK button in lists that have one.
		if (position == 0) {
			toggleListMode();
		} else {
			final ThemeInfo clickThemeInfo = mThemeListAdapter.getItem(position);
			// The Cauly cell is handled by the ad itself, so it sends no analytics event and opens
			// nothing.
			if( clickThemeInfo.packagename.equals(PACKAGE_CAULY) )
				return;

			// Action name is built from the type name, such as ACTION_THEME_CLICK_NORMAL.
			final String actionName = "ACTION_THEME_CLICK_" + ThemeInfoType.getName(clickThemeInfo.type);
			if (actionName != null) {
				GoogleAnalyticsHelper.sendEvent(this, actionName, clickThemeInfo.packagename, false);
			}

			switch (clickThemeInfo.type) {
			case ThemeInfoType.NORMAL:
			case ThemeInfoType.SELETECT:
				// Records the clicked package and position for the detail overlay and for
				// ApplyTheme, which later reads the item at this position.
				mSelectTheme = clickThemeInfo.packagename;
				mSelectThemePosition = position;
				
				showSelectThemeDetail();
				break;
			case ThemeInfoType.NOTINSTALL:
				// Not-installed themes open their store page instead of the overlay.
				if (clickThemeInfo.packagename != null) {
					Utilities.goMarket(getApplicationContext(), clickThemeInfo.packagename);
				}
				break;
			case ThemeInfoType.APPLIFT:
				if (mAppliftHelperData != null) {
					MxLockMainTabActivity.getTabActivity().onClickAppliftItem(mAppliftHelperData.click_url);
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the detail overlay, then leaves the downloadable list, and only then
		// finishes normally.
		if(mSelectThemeDetailView!=null && mSelectThemeDetailView.getVisibility()==View.VISIBLE){
			closeSelectThemeDetail();
		} else {
			if (LIST_MODE == MODE.MORE_LIST)
				toggleListMode();
			else
				super.onBackPressed();
		}
	}
	
	/**
	 * 선택된 테마 상세보기 화면 닫기
	 */
	private void closeSelectThemeDetail() {
		// Hides the overlay, drops its large bitmap and re-enables the grid that
		// showSelectThemeDetail disabled; does nothing if already hidden.
		if(mSelectThemeDetailView.getVisibility()==View.VISIBLE){
			mSelectThemeDetailView.setVisibility(View.GONE);
			mSelectThemeDetailImageView.setImageDrawable(null);
			mThemeGridList.setEnabled(true);//  테마 선택 리스트 상호작용 열기
		}		
	}
	
	/**
	 * 선택된 테마 상세보기 화면 열기
	 */
	private void showSelectThemeDetail(){
		// The image is refreshed even when the overlay is already visible.
		updateSelectThemeDetail();
		
		if(mSelectThemeDetailView.getVisibility()!=View.VISIBLE){
			// 테마 상세보기 화면 보여주기
			mSelectThemeDetailView.setVisibility(View.VISIBLE);
			
			// 테마 선택 리스트 상호작용 막기
			mThemeGridList.setEnabled(false);
			
			// The fade-in plays only when the overlay goes from hidden to visible.
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
			mSelectThemeDetailView.startAnimation(animation);
		}
	}
	
	/**
	 * 테마 선택 디테일 화면 정보 업데이트
	 */
	private void updateSelectThemeDetail(){
		// Loads the full-size screenshot from the theme package on the calling thread.
		mSelectThemeDetailImageView.setImageBitmap(mThemeListAdapter.getThemeImageFullSize(mSelectThemePosition));
	}
	
	/**
	 * Adapter position of the theme shown in the overlay; ApplyTheme reads the item here, which is
	 * why resumes skip rebuilding while an apply is pending.
	 */
	private int mSelectThemePosition=0;
	
	/**
	 * 테마 선택 디테일 화면 만들기
	 */
	private void makeSelectThemeDetail(){
		mSelectThemeDetailImageView = (ImageView) mSelectThemeDetailView.findViewById(R.id.theme_img_detail);
		Button apply_btn = (Button) mSelectThemeDetailView.findViewById(R.id.apply_btn);
		Button cancel_btn = (Button) mSelectThemeDetailView.findViewById(R.id.btn_cancel);
		
		apply_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The wait dialog is shown before the overlay closes and stays up until the
				// license result, the version prompt or StartScreenLock dismisses it.
				ApplyThemeProgress();
				closeSelectThemeDetail();
			}
		});
		
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSelectThemeDetail();
			}
		});
	}
	
	private final int DIALOG_THEME_CHANGE_WAIT = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_THEME_CHANGE_WAIT:
			// Non-cancelable so the user waits through the theme's result and the ad flow.
			dialog = ProgressDialog.show(this, "", getString(R.string.mxlock_dialog_wait));
			dialog.setCancelable(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private String mSelectTheme=null;// 선택된 테마 패키지 이름

	private void ApplyThemeProgress() {
		// Managed dialog: created once by onCreateDialog for this id, and dismissed through
		// dismissDialog with the same id.
		showDialog(DIALOG_THEME_CHANGE_WAIT);

		Intent intent = new Intent();
		intent.setAction("Licence_check");
		// Targets the activity named "<package>.MxTheme" inside the selected theme package, with
		// the action "Licence_check".
		intent.setComponent(new ComponentName(mSelectTheme, mSelectTheme + ".MxTheme"));
		startActivityForResult(intent, RESULT_THEME);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESULT_THEME) {
			// Only RESULT_OK continues to apply; any other result, including a cancelled activity,
			// just removes the wait dialog.
			if (resultCode == RESULT_OK) {
				ApplyTheme();
			} else {
				dismissDialog(DIALOG_THEME_CHANGE_WAIT);
			}
		}
	}

	public Boolean exceptPayment() {
		int versionCode = 0;
		try {
			// versionCode stays 0 when the package is missing, which still passes the bugslife
			// check below.
			versionCode = getPackageManager().getPackageInfo(mSelectTheme, 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// Returns true for a fixed set of packages, and for bugslife only at version code 5 or
		// below; any other package gives false.
		if (mSelectTheme.equals("com.syvalin.mxlock.theme.honeybee")) {
			return true;
		} else if (mSelectTheme.equals("com.syvalin.mxlock.theme.screenbreak")) {
			return true;
		} else if (mSelectTheme.equals("com.syvalin.mxlock.theme.sakura")) {
			return true;
		} else if (mSelectTheme.equals("com.syvalin.mxlock.theme.bird")) {
			return true;
		} else if (mSelectTheme.equals("com.syvalin.mxlock")) {
			return true;
		} else if (mSelectTheme.equals("com.syvalin.mxlock.theme.bugslife") && versionCode <= 5) {
			return true;
		} else {
			return false;
		}
	}

	public void ApplyTheme() {
		ApplyTheme(true);
	}

	public void ApplyTheme(Boolean isRunSmax) {
		/*******************************************************************************************************************************************************************
		 * 선택한 테마의 요구 버전과 잠금화면 버전을 비교해서 요구 버전이 더 높으면 업데이트 안내를 보여주며 구글마켓으로 이동함.
		 */

		String lockerVersionName = null;
		try {
			// The app's own version name is the baseline for the theme's requested version.
			lockerVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String requestVersion = lockerVersionName;

		ApplicationInfo ai = null;
		Bundle aBundle = null;

		try {
			// Reads the theme's manifest metadata; failure leaves aBundle null, which is handled
			// as a theme without requirements.
			ai = getPackageManager().getApplicationInfo(mSelectTheme, PackageManager.GET_META_DATA);
			aBundle = ai.metaData;

		} catch (NameNotFoundException e) {

			e.printStackTrace();
		} catch (Exception ee) {

			ee.printStackTrace();
		}
		if (aBundle == null) {
			requestVersion = lockerVersionName;
			MxLockManager.setIsSecurityTheme(this, false);
		} else {
			// requestVersion and securityTheme come from the theme's metadata; a missing
			// requestVersion falls back to the app's version below, which always passes checkVer.
			requestVersion = aBundle.getString("requestVersion");

			try {
				MxLockManager.setIsSecurityTheme(this, aBundle.getBoolean("securityTheme", false));
			} catch (Exception e) {
				MxLockManager.setIsSecurityTheme(this, false);
			}
		}
		if (requestVersion == null) {
			requestVersion = lockerVersionName;
		}

		// checkVer shows the update prompt and dismisses the wait dialog itself when the theme
		// needs a newer app, so nothing more happens here in that case.
		if (checkVer(lockerVersionName, requestVersion)) {

			ThemeInfo clickThemeInfo = mThemeListAdapter.getItem(mSelectThemePosition);

			MxLockManager.setSelectTheme(getApplicationContext(), clickThemeInfo.name);
			MxLockManager.setSelectPackage(getApplicationContext(), clickThemeInfo.packagename);
			// Applying a theme also turns the lock on if it was off, starting the service when
			// none is running.
			if (!MxLockManager.getEnabled(getApplicationContext())) {
				if (MxLockService.GetService() == null) {
					boolean show_lock = !MxLockManager.getSystemLock(getApplicationContext());
					MxLockManager.startService(getApplicationContext(), show_lock);
				}

				MxLockManager.setEnabled(getApplicationContext(), true);
			}

			if (!MxLockScreenLockActivity.isThemeChange) {
				MxLockMainTabActivity.getTabActivity().resetTab();
			}

			if (MxLockService.GetService() != null) {
				MxLockService.GetService().MakeSmaxContent(getApplicationContext());
			}

			setSelectedTheme( mSelectTheme );

			MxLockMainTabActivity.getTabActivity().updateBackground();

			// Blocks list rebuilds in onResume until StartScreenLock clears this, since the
			// interstitial may pause and resume this activity.
			isLockListUpdate = true;
			clearCaulyNativeAdView();		
			
			// StartScreenLock is reached through this listener, when the interstitial is closed or
			// fails to load.
			CaulyAdHelper.openCaulyFull(this, mCaulyInterstitialAdListener);
			
			GoogleAnalyticsHelper.sendEvent(this, "ACTION_THEME_APPLY", clickThemeInfo.packagename, false);
		}
	}

	private void StartScreenLock(Context context, boolean isChange) {
		// In theme-change mode the lock activity and this screen are finished and the service
		// restarted; otherwise the lock screen is launched through the tab activity if the lock is
		// enabled.
		if (MxLockScreenLockActivity.isThemeChange && isChange) {

			if (MxLockScreenLockActivity.m_this != null) {
				MxLockScreenLockActivity.m_this.moveTaskToBack(true);
				MxLockScreenLockActivity.m_this.finish();
				MxLockScreenLockActivity.m_this = null;
			}
			MxLockManager.setIsThemeChangeGoLockScreen(this, true);
			// Asks for garbage collection before the service restart reloads the new theme.
			System.gc();
			moveTaskToBack(true);
			finish();
			MxLockManager.stopService(getApplicationContext(), true);
			boolean keyguard = MxLockManager.getSystemLock(getApplicationContext());
			MxLockManager.startService(getApplicationContext(), keyguard);
		} else {
			if (MxLockManager.getEnabled(getApplicationContext())) {
				Intent lockscreen = new Intent(context, MxLockScreenLockActivity.class);
				lockscreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MxLockMainTabActivity.getTabActivity().startActivity(lockscreen);
			}
		}

		dismissDialog(DIALOG_THEME_CHANGE_WAIT);
		
		// Ends the apply phase so the next onResume rebuilds the list again.
		isLockListUpdate = false;
	}

	private CaulyInterstitialAdListener mCaulyInterstitialAdListener = new CaulyInterstitialAdListener() {

		@Override
		public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
			// Either kind of interstitial is shown; the lock screen then starts when it is closed.
			if (!isChargeableAd) // 과금광고가 아닌 경우, FreeAd = true
				tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener free interstitial AD received.");
			else
				// 과금광고
				tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener normal interstitial AD received.");
			ad.show();
		}

		@Override
		public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg) {
			tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener failed to receive interstitial AD.");
			StartScreenLock(getApplicationContext(), true);
		}

		@Override
		public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
			tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener interstitial AD closed.");
			StartScreenLock(getApplicationContext(), true);
		}

		@Override
		public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {
			tLog.e(">>>>>>>>>>>>>>>>> CaulyInterstitialAdListener onLeaveInterstitialAd.");
		}
	};

	/**
	 * Returns true when the theme may be applied, that is, when its requested major.minor.patch is
	 * not above the app's; equal versions pass.
	 */
	public boolean checkVer(String locker, String theme){////////테마의 요구버전과 본 설치 버전 비교////
		boolean update = false;
		int ver_locker[] = new int[3];
		int ver_theme[] = new int[3];

		try{
		String locker_[] = locker.split("\\.");
		String theme_[] = theme.split("\\.");


		// Any parse problem, such as a version with fewer than three parts, goes to the catch and
		// returns true, allowing the apply with no prompt.
		ver_locker[0] = Integer.parseInt(locker_[0]);
		ver_locker[1] = Integer.parseInt(locker_[1]);
		ver_locker[2] = Integer.parseInt(locker_[2]);

		ver_theme[0] = Integer.parseInt(theme_[0]);
		ver_theme[1] = Integer.parseInt(theme_[1]);
		ver_theme[2] = Integer.parseInt((theme_[2]==null ? "0" : theme_[2]));

		// Compares parts left to right and stops at the first difference; for example, app 2.3.1
		// against theme 2.4.0 sets update at the minor part, so the method returns false and the
		// prompt is shown.
		for(int i=0; i<3; i++){
			if(ver_theme[i] == ver_locker[i]){
				continue;
			}
			if(ver_theme[i] > ver_locker[i]){
				update = true;
			}else if(ver_theme[i] < ver_locker[i]){
				update = false;
			}

			break;
			} 
		} catch (Exception e) {
			return true;
		}
		

		if( update ){
			
			// The wait dialog must go before the prompt, since ApplyTheme stops here without
			// reaching StartScreenLock.
			dismissDialog(DIALOG_THEME_CHANGE_WAIT);
			new AlertDialog.Builder(ThemeGridList_backup.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(R.string.mxlock_dialog_update)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utilities.goMarketTiaLock(getApplicationContext());
					dialog.dismiss();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}

		return !update;
	}

	public class ThemeListAdapter extends ArrayAdapter<ThemeInfo> {

		public ThemeListAdapter(Context context, int resource, ArrayList<ThemeInfo> data) {
			super(context, resource, data);
		}

		@Override
		public ThemeInfo getItem(int position) {
			return position>getCount()?null:super.getItem(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Uses the item's ThemeInfoType directly as the view type, so recycled views only come
			// back to cells of the same type.
			return getItem(position).type;
		}

		@Override
		public int getViewTypeCount() {
			return ThemeInfoType.SIZE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cauly cells are inflated here and wired to the rolling image module, then continue
			// through the shared sizing and image code below.
			final int type = getItem(position).type;

			if (type == ThemeInfoType.CAULY) {
				if (convertView == null) {
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item, null);
					convertView.setLayoutParams(new GridView.LayoutParams(GridItemSize, (int)(GridItemSize*1.6666)));
				}

				ImageView image = (ImageView) convertView.findViewById(R.id.grid_item_image);

				if (image != null) {
					// Restarts rolling on the Cauly cell's image view each time that cell is
					// drawn.
					mMcoreCP.stopRollingCPC();
					mMcoreCP.setView(image);// Rolling을 시작하기 전에 설정한다
					mMcoreCP.startRollingCPC_3_4();
				}
			}
			if (convertView == null) {
				switch (type) {
				case ThemeInfoType.NORMAL:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item, null);
					break;
				case ThemeInfoType.NOTINSTALL:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_down, null);
					break;
				case ThemeInfoType.MORE:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_more, null);
					break;
				case ThemeInfoType.MORE_BACK:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_back, null);
					break;
				// Cauly views were already created above, so none is inflated here.
				case ThemeInfoType.CAULY:
					break;
				case ThemeInfoType.APPLIFT:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_applift, null);
					break;
				case ThemeInfoType.SELETECT:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_select, null);
					break;
				// Placeholders get a sized empty cell and return early with no image or badge.
				case ThemeInfoType.NOT_LOAD:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item, null);
					convertView.setLayoutParams(new GridView.LayoutParams(GridItemSize, (int)(GridItemSize*1.6666)));
					return convertView;
				default:
					convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item, null);
					break;
				}
			}
			// Every cell is sized the same; for example, a 1080-pixel-wide screen gives 360 by 599
			// pixels.
			convertView.setLayoutParams(new GridView.LayoutParams(GridItemSize, (int)(GridItemSize*1.6666)));
			
			ImageView image = (ImageView) convertView.findViewById(R.id.grid_item_image);
			if (image != null) {
				// Shows whatever the cache returns now; the loader's onLoadImage sets the decoded
				// bitmap later if the cell is still visible.
				image.setImageBitmap(getThemeImage(position));
				image.setVisibility(View.VISIBLE);
				ImageView icon_new = (ImageView) convertView.findViewById(R.id.grid_item_new);
				
				if(icon_new!=null){
					if(isNewTheme(position)){
						icon_new.setVisibility(View.VISIBLE);

						Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.moretheme_newicon);
						icon_new.startAnimation(animation);
					} else {
						icon_new.setVisibility(View.INVISIBLE);
						icon_new.clearAnimation();
					}
				}
			}

			return convertView;
		}

		private Bitmap getThemeImage(int position) {//썸네일 얻기///
			ThemeInfo info = getItem(position);
			
			// Ad slots and placeholders carry a non-null package string, so they still query the
			// cache, keyed by "Cauly", "Applift" or the empty string.
			if(info.packagename==null)
				return null;
			
			return mCacheImageAsyncTask.getImage(position, 0, info.packagename);
		}
		
		private boolean isNewTheme(int position){
			ThemeInfo info = getItem(position);
			return info.isNew;
		}
		
		/**
		 * 원본 사이즈로 테마 썸네일 얻기
		 */
		private Bitmap getThemeImageFullSize(int position){
			// Decodes the theme package's screenshot without down-sampling; returns null if the
			// package cannot be opened.
			ThemeInfo info = getItem(position);			

			Context c = null;
			try {
				c = createPackageContext(info.packagename, 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap b = null;
			
			if (c != null) {
				int imageid = c.getResources().getIdentifier("screenshot1", "drawable", info.packagename);
				b = BitmapFactory.decodeResource(c.getResources(), imageid);
			}

			return b;
		}
	}
}
