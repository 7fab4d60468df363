/*
 * Builds the list of lock-screen themes from activities that answer the com.syvalin.mxlock.THEME
 * intent, plus one built-in theme, and serves them to a ViewPager four per page. The constructor
 * reads the saved selection, fills mThemeinfo through ThemeListMake and ImageMake, and then sizes
 * the page count and the mView cache from that list. instantiateItem inflates a page, shows its
 * thumbnails and names, marks the selected theme and saves it again, and turns thumbnail taps into
 * Handler messages. ThemeApplyDisplay and deleteImageView move the "in use" marker between slots,
 * and they can reach only pages that have already been instantiated, because they look views up in
 * mView.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageAdapter  extends PagerAdapter {
	private Context 	mContext;
	private PackageManager mPm;
	private int mPageCnt = 1;
	/**
	 * One-based page number that click messages carry as arg1; only setPageIndex changes it, so it
	 * stays 1 until the pager reports a page.
	 */
	private int mCurrentPage = 1;
	private int mThemenum = 0;
	/**
	 * Index into mThemeinfo of the theme marked in use; ThemeListMake starts it at the built-in
	 * theme's slot, which is the last one.
	 */
	private int mSelectthemeindex = 0; 
	private String mSelecttheme = null; 
	private Resources mThemeRes = null;
	private Handler mHandler;
	/**
	 * Slot ids for the four places on a page layout, indexed by position within the page (0 to 3);
	 * the four arrays share that index.
	 */
	private int[] mImageViewResId = {R.id.theme_img1, R.id.theme_img2, R.id.theme_img3, R.id.theme_img4};
	private int[] mApplyImageViewResId = {R.id.apply_img1, R.id.apply_img2, R.id.apply_img3, R.id.apply_img4};
    private int[] mTextViewResId = {R.id.theme_name1, R.id.theme_name2, R.id.theme_name3, R.id.theme_name4};
    private int[] mImageViewBGResId = {R.id.theme_img1_bg, R.id.theme_img2_bg, R.id.theme_img3_bg, R.id.theme_img4_bg};
    private ThemeInfo[] mThemeinfo;
    private List<ResolveInfo>mResolveList;
    private Comparator<ResolveInfo> mComparator = null;
    /**
     * Page views by pager position, filled in instantiateItem and read back by ThemeApplyDisplay
     * and deleteImageView.
     */
    private View[] mView;
    
    public PageAdapter(Context context, Handler handler) {
    	mHandler = handler;
        mContext = context;
        mPm = mContext.getPackageManager();
        mSelecttheme = MxLockManager.getSelectPackage(mContext);
        ThemeListMake();
        // Four themes per page, rounded up: 5 themes give (5-1)/4+1 = 2 pages, 4 give 3/4+1 = 1,
        // and the built-in theme alone gives 1.
        mPageCnt = ((mThemenum-1 > 0) ?  (mThemenum-1) / 4 + 1 : 1);
        mView = new View[mPageCnt];
    }
    
    public void setPageIndex(int index){
    	// Converts the pager's zero-based index to the one-based number sent with clicks.
    	mCurrentPage = index + 1;
    }
    
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);

	}

	@Override
	public void finishUpdate(View container) {
		
		
	}

	@Override
	public int getCount() {
		return mPageCnt;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.theme_select, null);
		((ViewPager)container).addView(layout);
		// Stored before the loop because ThemeApplyDisplay, called below, finds the apply marker
		// through mView[position].
		mView[position] = layout;
		// Themes left from this page's first index, capped at four slots: with 6 themes, page 0
		// shows 4 and page 1 shows 2.
		int displaycnt = mThemenum - position*4;
		if (displaycnt <0)
			displaycnt = 1;
		else if ( displaycnt > 4)
			displaycnt = 4;
		
		ImageView[] iv = new ImageView[displaycnt];
		ImageView[] iv_bg = new ImageView[displaycnt];
		TextView[] tv = new TextView[displaycnt];
		for(int i=0; i< displaycnt; i++){
			iv_bg[i] = (ImageView)layout.findViewById(mImageViewBGResId[i]);
			iv_bg[i].setImageDrawable(mContext.getResources().getDrawable(R.drawable.thumbnail_bg));
	        iv[i] = (ImageView)layout.findViewById(mImageViewResId[i]);
	        tv[i] = (TextView)layout.findViewById(mTextViewResId[i]);
	        iv[i].setImageDrawable(mThemeinfo[position*4+i].themeimage);
	        tv[i].setText(mThemeinfo[position*4+i].themename);
	        // The selected theme gets the in-use marker without a data refresh, and its package is
	        // written back as the saved selection.
	        if (position*4+i == mSelectthemeindex){
	        	ThemeApplyDisplay(mSelectthemeindex, false);
	        	MxLockManager.setSelectPackage(mContext, mThemeinfo[mSelectthemeindex].packgename);
	        }
	        // Only the view id tells which slot was tapped; the message carries what 0, arg1 the
	        // page currently shown, arg2 the slot counted from 1, and obj the whole theme array.
	        iv[i].setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v){
	                int id = v.getId();
	                Message msg;
	                if (id == mImageViewResId[0]){
	                   msg = Message.obtain(mHandler, 0, mCurrentPage, 1, mThemeinfo);
	                   mHandler.sendMessage(msg);
	                }else if (id == mImageViewResId[1]){
	                   msg = Message.obtain(mHandler, 0, mCurrentPage, 2, mThemeinfo);
	                   mHandler.sendMessage(msg);
	                }else if (id == mImageViewResId[2]){
	                   msg = Message.obtain(mHandler, 0, mCurrentPage, 3, mThemeinfo);
	                   mHandler.sendMessage(msg);
	                }else if (id == mImageViewResId[3]){
	                   msg = Message.obtain(mHandler, 0, mCurrentPage, 4, mThemeinfo);
	                   mHandler.sendMessage(msg);
	                }
	            }
	        });
		}
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		// Each page is identified by its own root view, which is the object instantiateItem
		// returns.
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
	
	 private List<ResolveInfo> sort(List<ResolveInfo> resolveList)
	    {
	            // Orders themes by display label using the default locale's Collator, loading each
	            // label from the package manager on every comparison.
	            mComparator = new Comparator<ResolveInfo>() {
	                private Collator collator = Collator.getInstance();
	                @Override
	                public int compare(ResolveInfo object1, ResolveInfo object2) {
	                	String themeName1 = object1.loadLabel(mPm).toString();
	                	String themeName2 = object2.loadLabel(mPm).toString();
	                    return (collator.compare(themeName1, themeName2));
	                }
	            };
	            Collections.sort(resolveList, mComparator);
	            return resolveList;
	    }
	

	/**
	 * One theme's row: package name, shown name, thumbnail, and the drawable id the thumbnail came
	 * from (0 until it is loaded).
	 */
	public class ThemeInfo{
		int		mImageIds;
		String  packgename;
		Drawable themeimage;
		String themename;
	}
	
	private void ThemeListMake(){ 
        Intent intent = new Intent("com.syvalin.mxlock.THEME");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mResolveList = mPm.queryIntentActivities(intent, 0);
        // One extra slot for the built-in theme, which always sits after all installed themes.
        mThemenum = mResolveList.size() + 1;
        mThemeinfo = new ThemeInfo[mThemenum] ;
        for (int i=0; i< (mResolveList.size()+1); i++){
        	mThemeinfo[i] = new ThemeInfo();
        }
        // Installed themes are shown in the reverse of the order the package manager returned
        // them.
        Collections.reverse(mResolveList);
        // If the saved package matches no installed theme, the built-in slot stays selected.
        mSelectthemeindex = mResolveList.size();
        for(int i=0; i< mResolveList.size(); i++){
        	mThemeinfo[i].packgename = mResolveList.get(i).activityInfo.packageName.toString(); 
        	String tmp = mResolveList.get(i).loadLabel(mPm).toString();
        	// The first 13 characters of the label are dropped; a shorter label is shown whole.
        	mThemeinfo[i].themename  = tmp.length() > 13 ? tmp.substring(13, tmp.length()) : tmp;
        	mThemeinfo[i].mImageIds  = 0;
        	mThemeinfo[i].themeimage = null;
        	if (mSelecttheme.equals(mThemeinfo[i].packgename)){
        		mSelectthemeindex = i;
        	}
        }
     
        // The built-in theme uses this app's own package name and screenshot drawable.
        mThemeinfo[mResolveList.size()].packgename = mContext.getPackageName();
        mThemeinfo[mResolveList.size()].themename  = "Rabbit";
		mThemeinfo[mResolveList.size()].mImageIds  = R.drawable.screenshot1;
		mThemeinfo[mResolveList.size()].themeimage = mContext.getResources().getDrawable(mThemeinfo[mResolveList.size()].mImageIds);
        // Thumbnails of installed themes are loaded last, after every package name has been set.
        ImageMake();
	}
	
	/**
	 * For each installed theme, looks up a drawable named screenshot1 in that package's resources
	 * and loads it through a context created for that package; mThemeRes is overwritten on every
	 * pass.
	 */
	public void ImageMake( ){
        for(int i=0; i< mResolveList.size(); i++){
        	String appPackageName = mThemeinfo[i].packgename; 
            Context ThemeContext = null;
    		try{
                mThemeRes = mPm.getResourcesForApplication(appPackageName); 
    			ThemeContext = mContext.createPackageContext(appPackageName, 0);
    		}catch(android.content.pm.PackageManager.NameNotFoundException e){
    			Log.e("SYVALIN","[NameNotFoundException] themePackage : "+appPackageName);
    		}
    		
    		mThemeinfo[i].mImageIds =  mThemeRes.getIdentifier("screenshot1", "drawable", appPackageName);
    		mThemeinfo[i].themeimage = ThemeContext.getResources().getDrawable(mThemeinfo[i].mImageIds); 
        }
      }
	public void ThemeApplyDisplay(int index, boolean notifyflag){
		//current Page On
		int PageIndex = (index>0) ? index/4 : 0;  
		int ResId = mApplyImageViewResId[index-(PageIndex*4)]; 
		ImageView ResImageView = (ImageView)mView[PageIndex].findViewById(ResId);
		int applyId = R.drawable.thumbnail_using;
		Drawable applyDrawable = mContext.getResources().getDrawable(applyId);
		ResImageView.setImageDrawable(applyDrawable);
		
		//previous select item delete
		if(mSelectthemeindex != index){ 
			deleteImageView(mSelectthemeindex);
			mSelectthemeindex = index;
		}
		if (notifyflag)
		{
			// The pager refreshes only when notifyflag is set; instantiateItem passes false while
			// it is still building a page.
			notifyDataSetChanged();
		}
	}
	/**
	 * Clears one theme's in-use marker using the same page and slot split as ThemeApplyDisplay;
	 * its page must already have been instantiated.
	 */
	public void deleteImageView(int index){

		int PageIndex = (index>0) ? index/4 : 0;  
		int ResId = mApplyImageViewResId[index-(PageIndex*4)]; 
		ImageView ResImageView = (ImageView)mView[PageIndex].findViewById(ResId);
		ResImageView.setImageDrawable(null);
	}
}
