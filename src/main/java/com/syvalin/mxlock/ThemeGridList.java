/*
 * Lists the lock-screen themes found by an intent query, or the synced catalogue themes that are
 * not installed, in a grid with two ad cells, and applies a chosen theme. Every list rebuild goes
 * through onCompleteSynchData, which posts a runnable that reloads the synced data and installs a
 * fresh adapter for the current MODE; onResume, a tap on position 0 and Back all trigger it.
 * CacheImageAsyncTask loads thumbnails only while the grid is idle and pushes each finished bitmap
 * into its visible cell. A tapped theme opens an overlay with its screenshot. Apply launches the
 * theme's own activity for a result, then ApplyTheme checks the version, stores the choice and
 * opens a full-screen ad, whose close calls StartScreenLock.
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
import android.content.pm.PackageManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralbetro.tialock.GoogleAnalyticsHelper;
import com.ralbetro.tialock.SynchSuperviserHelper;
import com.ralbetro.tialock.TiaAdFull;
import com.ralbetro.tialock.TiaAdNative;
import com.ralbetro.tialock.util.CacheImageAsyncTask;
import com.ralbetro.tialock.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ThemeGridList extends Activity
{
    public final String LOG_TAG = this.getClass().getSimpleName();
    
    /**
     * The two grid contents: the theme list, whose position 0 is a MORE cell, and the catalogue
     * list, whose position 0 is a MORE_BACK cell; toggleListMode switches between them.
     */
    private enum MODE
    {
    	THEME_LIST,
    	MORE_LIST,
    };
    
    
    // ---------------------------------------------------------------------
    // variables
    private MODE LIST_MODE = MODE.THEME_LIST;

    // ---------------------------------------------------------------------
    // variables. More Page
    private SynchSuperviserHelper.SynchData mSynchData 		= null;
    
    /**
     * Package of the theme currently applied, loaded from MxLockManager in onCreate and kept in
     * step with it; it differs from mSelectTheme, which is only the candidate the user tapped.
     */
    private String mSelectedTheme;
    
	public String getSelectedTheme() {
		return mSelectedTheme;
	}

	public void setSelectedTheme(String mSelectedTheme) {
		this.mSelectedTheme = mSelectedTheme;
	}
	
    // ---------------------------------------------------------------------

    private GridView mThemeGridList;
    /**
     * Width in pixels of every grid cell, one third of the display width; the cell height is this
     * times 1.6666, so a 1080-pixel display gives 360 by 599.
     */
    private int GridItemSize;
    
    private ThemeListAdapter mThemeListAdapter;
    public static final String PACKAGE_CAULY = "Cauly";
    public static final String PACKAGE_APPLIFT = "Applift";

    
    /**
     * One grid cell: packagename also serves as the image key, and type selects both the layout in
     * getView and the action in onThemeItemClick.
     */
    public class ThemeInfo
    {
    	public String packagename; 
    	public String name;     
    	public boolean isNew;
    	public int type;
    	
    	public ThemeInfo()
    	{
    		this.isNew = false;// default value
    		this.type = ThemeInfoType.NORMAL;
    	}
    };
    
    /**
     * Static, so another screen can set it before this activity resumes; onResume reads it once,
     * switches to the catalogue list only when the theme list is showing, and then clears it.
     */
    public static boolean STARTMODE_MOREPAGE = false;
    /**
     * Request code for the theme activity started by ApplyThemeProgress and matched in
     * onActivityResult.
     */
    public static final int RESULT_THEME = 1;
    /**
     * Types are consecutive ints from 0, because getItemViewType returns them directly as adapter
     * view types, which must lie in 0 to getViewTypeCount() - 1; SIZE is therefore 10, one past
     * the last type.
     */
    private static class ThemeInfoType
    {
    	public static final int NORMAL 		= 0; 			// default type
    	public static final int MORE 		= NORMAL +1; 	// go to more ...
    	public static final int MORE_BACK 	= MORE +1; 		// from more ... to normal theme list
    	public static final int NOTINSTALL 	= MORE_BACK +1; // from more ... not install theme
    	public static final int CAULY 		= NOTINSTALL +1; // cauly
    	public static final int APPLIFT 	= CAULY+1; // applift
    	public static final int SELETECT 	= APPLIFT+1; // select theme
    	public static final int NOT_LOAD 	= SELETECT +1; 	// not installed or not loaded
    	public static final int AD_SLOT0 	= NOT_LOAD +1; 	// AD slot0
    	public static final int AD_SLOT1 	= AD_SLOT0 +1; 	// AD slot1
    	
    	public static final int SIZE = AD_SLOT1+1;   // number of variables
    	
    	/**
    	 * Indexed by type value, so its order must follow the constants above; getName builds the
    	 * analytics event names from it.
    	 */
    	public static final String[] Names = { "NORMAL", "MORE" , "MORE_BACK", "NOTINSTALL", "CAULY", "APPLIFT", "SELETECT", "NOT_LOAD", "AD_SLOT0", "AD_SLOT1"};
    	
    	public static String getName(int type)
    	{
    		return (type >= Names.length)? null : Names[type];
    	}
    };
    
    private TiaAdNative mThemeGridListAdSlot;
    
    private CacheImageAsyncTask mCacheImageAsyncTask;
    

    
    /**
     * Links the image loader to this activity: getBitmap runs for each requested theme,
     * onLoadImage delivers each result and onComplete refreshes the whole grid.
     */
    private CacheImageAsyncTask.LoadListener ThemeImageLoadListener = new CacheImageAsyncTask.LoadListener() 
    {
		@Override
		public Bitmap getBitmap(int id, String resource) 
		{
			Bitmap bitmap = null;
			
			// Empty package names belong to the MORE and ad cells, which have no image, so they
			// return null.
			if(resource != null && resource.equals("") == false)
			{
				// A theme known to the synced data is read from its downloaded file; any other
				// package must be installed, and its image comes from its own resources.
				String filePath = getThemeImageFileName(resource);
				
				tLog.e(resource + " // filePath : " + filePath);
				
				if(filePath != null)
				{
					 BitmapFactory.Options opt = new BitmapFactory.Options();					 
					 bitmap = BitmapFactory.decodeFile(filePath, opt);
				}
				else
				{
					Context themeContext = null;
					try 
					{
						// Fails with NameNotFoundException when the package is not installed;
						// themeContext then stays null and the method returns null.
						themeContext = createPackageContext(resource, 0);
					} catch (PackageManager.NameNotFoundException e) 
					{
						e.printStackTrace();
					}
			
					if(themeContext != null)
					{
						// The drawable is looked up by name inside the theme package, so each
						// theme must ship a drawable named screenshot1.
						int imageid = themeContext.getResources().getIdentifier("screenshot1", "drawable", resource);
						 BitmapFactory.Options opt = new BitmapFactory.Options();;
						 bitmap = BitmapFactory.decodeResource(themeContext.getResources(), imageid, opt);
					}
				}
			}
			
			return bitmap;
		}

		@Override
		public void onComplete() 
		{
			if ( mThemeListAdapter != null )
			{
				mThemeListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLoadImage(int position, int id, Bitmap bitmap) 
		{
			if (bitmap != null) 
			{
				// Only cells on screen have child views; child indexes count from the first
				// visible position. With first visible 6 and 9 children, positions 6 to 14 are on
				// screen and position 10 is child 4.
				int firstListItemPosition = mThemeGridList.getFirstVisiblePosition();
				int lastListItemPosition = firstListItemPosition + mThemeGridList.getChildCount() - 1;
				
				if (position >= firstListItemPosition && position <= lastListItemPosition) 
				{
					int childIndex = position - firstListItemPosition;
					View v = mThemeGridList.getChildAt(childIndex);
					
					if(v != null)
					{
						ImageView iv = (ImageView)v.findViewById(R.id.grid_item_image);
						
						if(iv != null)
						{
							iv.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
    };
    
    /**
     * Builds the catalogue list; unlike setThemeListAdapter it leaves notify-on-change at its
     * default.
     */
    private void setMoreThemeListAdapter() 
    {
    	if(mThemeListAdapter != null)
    	{
    		mThemeListAdapter.clear();
    	}
    	
    	// getImage receives the grid position, and after a rebuild the same position can hold
    	// another theme, so pending work is cleared before the new adapter is set.
    	mCacheImageAsyncTask.clear();
    	mThemeListAdapter = new ThemeListAdapter(getApplicationContext(), R.layout.teemo_theme_grid_list_item, getMoreThemeList());
    	mThemeGridList.setAdapter(mThemeListAdapter);
    }

    private void setThemeListAdapter()
    {
        if( mThemeListAdapter != null )
        {
        	mThemeListAdapter.clear();
        }

        mCacheImageAsyncTask.clear();
        mThemeListAdapter = new ThemeListAdapter( getApplicationContext(), R.layout.teemo_theme_grid_list_item, getThemeList() );
        // Stops add, remove and clear from notifying the grid on their own; the image loader's
        // onComplete calls notifyDataSetChanged explicitly.
        mThemeListAdapter.setNotifyOnChange(false);
        
        mThemeGridList.setAdapter( mThemeListAdapter );
    }
    
    private Handler mListUpdateHandler = new Handler();
    /**
     * Shared by every rebuild path; it reloads the synced data first so that both list builders
     * and the image file lookup see the same copy.
     */
    private Runnable mListUpdateRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			mSynchData = SynchSuperviserHelper.getCurrentSynchData(getApplicationContext());
			
			if( LIST_MODE == MODE.MORE_LIST )
			{
				setMoreThemeListAdapter();
			}
			else if( LIST_MODE == MODE.THEME_LIST )
			{
				setThemeListAdapter();
			}
		}
	};

    // ---------------------------------------------------------------------
    // Overrided methods
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.teemo_theme_grid_list);  
        
        setSelectedTheme(MxLockManager.getSelectPackage(getApplicationContext()));
        
        // Set before any adapter exists, because getView sizes each cell from it.
        this.GridItemSize = getResources().getDisplayMetrics().widthPixels / 3;
        
        FrameLayout parentView = (FrameLayout)findViewById(R.id.ParentView);
    	LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The detail overlay is inflated once and added over the grid in the parent FrameLayout,
    	// hidden until a theme is tapped; makeSelectThemeDetail below needs it to exist.
    	mSelectThemeDetailView = li.inflate(R.layout.teemo_theme_select_detail, null);
    	parentView.addView(mSelectThemeDetailView);
    	mSelectThemeDetailView.setVisibility(View.GONE);
    	
        mThemeGridList = (GridView)findViewById(R.id.GridView);
        mThemeGridList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				onThemeItemClick(position);
			}
		});
        
        // A transparent selector hides the grid's default press highlight.
        mThemeGridList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        
        mCacheImageAsyncTask = new CacheImageAsyncTask(12);
        mCacheImageAsyncTask.setLoadListener(ThemeImageLoadListener);
        
        mThemeGridList.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Thumbnails load only when scrolling stops; any scrolling or fling state pauses
				// the loader, so decoding does not compete with scrolling.
				switch ( scrollState ) 
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						mCacheImageAsyncTask.start();
						break;
			
					default:
						mCacheImageAsyncTask.stop();
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				
			}
		});
        
        mThemeGridListAdSlot = new TiaAdNative(this);
        
        makeSelectThemeDetail();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }
    
    @Override
    protected void onStop() 
	{
    	super.onStop();	
	}

    @Override
    protected void onPause() 
    {
    	// The native ad slot follows the activity lifecycle: pause before super here, resume after
    	// super in onResume, destroy in onDestroy.
    	mThemeGridListAdSlot.onPause();
    	
    	super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	mThemeGridListAdSlot.onResume();
    	
    	// isLockListUpdate is true from a successful ApplyTheme until StartScreenLock runs, so
    	// returning from the full-screen ad does not close the overlay or rebuild the grid.
    	if ( isLockListUpdate != true)
    	{
	    	closeSelectThemeDetail();
	    	
	    	if( STARTMODE_MOREPAGE == true && LIST_MODE == MODE.THEME_LIST )
	    	{
	    		LIST_MODE = MODE.MORE_LIST;
	    	}
	    	
	    	STARTMODE_MOREPAGE = false;
	    	
	    	// Every resume outside that window rebuilds the list, so themes installed or removed
	    	// while the activity was away show up.
	    	onCompleteSynchData();
    	}
    }
    
    @Override
    protected void onDestroy() 
    {
    	mThemeGridListAdSlot.onDestroy();
    	
    	super.onDestroy();
    }
    
    // ---------------------------------------------------------------------
    // Event methods
    private void toggleListMode()
    {
    	// Flips between the two lists and rebuilds through the posted runnable; the grid shows the
    	// other list only once that runnable has run.
    	if( LIST_MODE == MODE.THEME_LIST )
    	{
    		LIST_MODE = MODE.MORE_LIST;
    	}
    	else if( LIST_MODE == MODE.MORE_LIST )
    	{
    		LIST_MODE = MODE.THEME_LIST;
    	}
    	
    	onCompleteSynchData();
    }
    
    /**
     * Returns null when no synced data is loaded or the package is not in it, which makes the
     * image loader fall back to the installed package's resources. The caller must pass a non-null
     * name.
     */
    private String getThemeImageFileName(String packagename)
    {
    	String filename = null;
    	
    	if(packagename.equals("") == false && mSynchData != null)
    	{
	    	SynchSuperviserHelper.SynchTheme theme = mSynchData.themes.get(packagename);
	    	
	    	if(theme != null)
	    	{
	    		filename = getFilesDir() + "/theme/" + theme.img_filename;
	    	}
    	}
    	
    	return filename;
    }
    
    private void onCompleteSynchData()
    {
    	// postAtTime takes an absolute uptime, and 100 ms of uptime has always passed, so the
    	// rebuild runs as soon as the main looper reaches it, after the current callback returns.
    	mListUpdateHandler.postAtTime(mListUpdateRunnable, 100);
    }
    
    private void onThemeItemClick( int position )
    {
    	// Both lists put their MORE or MORE_BACK cell at position 0, so a tap there toggles the
    	// list mode before any type is checked.
    	if( position == 0 )
    	{
    		toggleListMode();
    	}
    	else
    	{
        	ThemeInfo clickThemeInfo = mThemeListAdapter.getItem( position );
    		// The event name is the prefix followed by the type's name from ThemeInfoType.Names,
    		// for example the NORMAL type gives ACTION_THEME_CLICK_NORMAL.
    		String type = ("ACTION_THEME_CLICK_" + ThemeInfoType.getName(clickThemeInfo.type));
        	if(type != null)
        	{
    			GoogleAnalyticsHelper.sendEvent(this, type, clickThemeInfo.packagename, false);
        	}

    		switch( clickThemeInfo.type )
    		{
    			case ThemeInfoType.NORMAL:
				case ThemeInfoType.SELETECT:
				{
					// The tapped package and position are kept for the detail overlay and for
					// ApplyTheme, which reads the adapter at that position again.
					mSelectTheme = clickThemeInfo.packagename;
					mSelectThemePosition = position;
					showSelectThemeDetail();
		            break;
				}
	
				case ThemeInfoType.NOTINSTALL:
				{
		    		if( clickThemeInfo.packagename != null )
		    		{
		        		// A catalogue theme that is not installed sends the user to its store page
		        		// instead of the detail view.
		        		Utilities.goMarket(getApplicationContext(), clickThemeInfo.packagename);
		    		}
					break;
				}
				
				// MORE and MORE_BACK cells sit at position 0, which the branch above already
				// handles, so these cases do nothing here.
				case ThemeInfoType.MORE:
				{
					break;
				}
				
				case ThemeInfoType.MORE_BACK:
				{
					break;
				}
				case ThemeInfoType.AD_SLOT0:
				case ThemeInfoType.AD_SLOT1:
				{
					// The ad slot receives the cell type, which is the same key getView used when
					// it registered the slot's view.
					mThemeGridListAdSlot.clickSlot(clickThemeInfo.type);
					break;
				}
				
				default:
				{
					break;
				}
    		}
    	}
    }
    
    // ---------------------------------------------------------------------
    // Get ThemeList & ThemeInfo
    private ArrayList<ThemeInfo> getThemeList()
    {
        // The list starts with MORE at index 0 and this app's own package at index 1; count starts
        // at 2 so that it always equals the index of the theme just added.
        ArrayList<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();
    	int selectedThemeIndex = 0;

    	{
	        ThemeInfo more 	= new ThemeInfo();
	        more.packagename 	= "";
	        more.name 			= "";
	        more.type 			= ThemeInfoType.MORE;
	
	        themeInfos.add(more);
    	}

    	{
    		ThemeInfo defaultTheme 	= new ThemeInfo();
	        defaultTheme.packagename = getPackageName();
	        defaultTheme.name 		= getString(R.string.theme_name);
	        defaultTheme.type 		= ThemeInfoType.NORMAL;
	        
	        themeInfos.add(defaultTheme);
    	}
    	
    	////////////////////////////////////////////////////////////////////////////////////////////
		Intent intent 			= new Intent("com.syvalin.mxlock.THEME");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    	int count = 2;
		PackageManager pm 		= getPackageManager();
		List<ResolveInfo> mResolveList 		= pm.queryIntentActivities(intent, 0);
		// The resolved activities are reversed before they are added, so the grid shows them in
		// the opposite order to the one the query returns.
		Collections.reverse(mResolveList);
		
		for (ResolveInfo info : mResolveList)
		{
			ThemeInfo themeInfo = new ThemeInfo();
			String name = info.loadLabel(pm).toString();
			// Labels that contain one of two markers and are long enough lose a fixed prefix, 13
			// or 15 characters; shorter labels are kept whole.
			if ( name.contains("MxLock") && name.length() > 13 )
				name = name.substring(13, name.length());
			else if ( name.contains("Tia") && name.length() > 15 )
				name = name.substring(15, name.length());

			themeInfo.packagename = info.activityInfo.packageName;
			themeInfo.name = name;
			themeInfo.type = ThemeInfoType.NORMAL;

			themeInfos.add(themeInfo);
			
			// If the applied theme is found, its index is kept and it is marked as selected; it is
			// moved to index 1 below.
			if( themeInfo.packagename.equals(getSelectedTheme()) == true )
			{
	    		selectedThemeIndex = count;
	    		themeInfo.type = ThemeInfoType.SELETECT;
			}
			
			count++;
		}
    	////////////////////////////////////////////////////////////////////////////////////////////
		
		// 설정된 테마가 없다면.
		if( selectedThemeIndex == 0 )
		{
			// Index 1 is always this app's own theme here, so the grid falls back to it as the
			// selection.
			ThemeInfo select = themeInfos.get(1);
			select.type = ThemeInfoType.SELETECT;
			
			// The stored choice is overwritten only if it differs, for example when the stored
			// theme was uninstalled; the lock service's content is then rebuilt for the fallback
			// theme.
			if( select.packagename.equals(getSelectedTheme()) == false )
			{
	        	MxLockManager.setSelectTheme(getApplicationContext(), select.name);
				MxLockManager.setSelectPackage(getApplicationContext(), select.packagename);
				
				setSelectedTheme(select.packagename);

				if(MxLockService.GetService() != null)
					MxLockService.GetService().MakeSmaxContent(getApplicationContext());
			}
		}
		else if( selectedThemeIndex > 1 )
		{
	    	// Moves the selected theme to index 1, just after the MORE cell. With themes A, B and
	    	// C at indexes 2 to 4 and B applied, the list becomes MORE, B, default, A, C.
	    	ThemeInfo select = themeInfos.remove( selectedThemeIndex );
	    	select.type = ThemeInfoType.SELETECT;
	    	
	    	themeInfos.add(1, select);
    	}
		
		
		addAdItem(themeInfos);
		
        return themeInfos;
    }
    
    private ArrayList<ThemeInfo> getMoreThemeList()
    {
        ArrayList<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();

        // Without synced data the list holds only the two ad cells that addAdItem adds.
        if( mSynchData != null )
        {
	        ThemeInfo more 		= new ThemeInfo();
	        more.packagename 	= "com.syvalin.mxlock.new_theme";
	        more.name 			= "";
	        more.type 			= ThemeInfoType.MORE_BACK;
	
	        themeInfos.add( more );
	        
            for(Map.Entry<String, SynchSuperviserHelper.SynchTheme> synchTheme  : mSynchData.themes.entrySet()) 
            {
            	// Catalogue themes that are already installed are skipped, so this list shows only
            	// themes that can be downloaded; their order follows the map's iteration order.
            	if( Utilities.isPackageInstalled(getPackageManager(), synchTheme.getValue().packageName) == false )
            	{
		            ThemeInfo themeInfo = new ThemeInfo();	
		            themeInfo.packagename 	= synchTheme.getValue().packageName;
		            themeInfo.name 			= synchTheme.getValue().name;
		            themeInfo.isNew 		= synchTheme.getValue().isNew;
		            themeInfo.type 			= ThemeInfoType.NOTINSTALL;
		            
		            themeInfos.add( themeInfo );
            	}
            } 	
        }
        
        addAdItem(themeInfos);
        
        return themeInfos;
    }
    
    /**
     * Both ad cells are inserted at the same index, so AD_SLOT1 ends up before AD_SLOT0. For MORE,
     * selected, A, the result is MORE, selected, AD_SLOT1, AD_SLOT0, A.
     */
    private void addAdItem(ArrayList<ThemeInfo> themeInfos)
    {
        ThemeInfo adslot 	= new ThemeInfo();
        adslot.packagename 	= "";
        adslot.name 		= "";
        adslot.type 		= ThemeInfoType.AD_SLOT0;

        int at = Math.min(2, themeInfos.size()); // a more list can be shorter than 2
        themeInfos.add(at, adslot);
        
        ThemeInfo adslot1 	= new ThemeInfo();
        adslot1.packagename = "";
        adslot1.name 		= "";
        adslot1.type 		= ThemeInfoType.AD_SLOT1;
        
        themeInfos.add(at, adslot1);
    }
    
    // ---------------------------------------------------------------------
    // ThemeListAdapter

    public class ThemeListAdapter extends ArrayAdapter<ThemeInfo> 
    {
        public ThemeListAdapter(Context context, int ResourceID, ArrayList<ThemeInfo> items) 
        {
            super(context, ResourceID, items);
        }
        
        @Override
        public ThemeInfo getItem(int position) 
        {
        	ThemeInfo result = null;
        	
        	// Positions at or above getCount() are not expected; callers pass positions from the
        	// grid or from a row tap.
        	if( position > getCount() )
        	{
        	}
        	else
        	{
        		result = super.getItem(position);
        	}
        	
        	return result;
        }
        
    	@Override
    	public int getItemViewType(int position) 
    	{
    		// Each cell type is its own view type, so the grid passes back as convertView only a
    		// view inflated for the same type.
    		return this.getItem(position).type;
    	}
    	
    	@Override
    	public int getViewTypeCount() 
    	{
    		return ThemeInfoType.SIZE;
    	}
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
        	int type = this.getItem(position).type;

        	// Ad cells ignore convertView and are inflated fresh each time, then registered with
        	// the ad slot under their type, which replaces any earlier view for that slot.
        	if (type == ThemeInfoType.AD_SLOT0 || type == ThemeInfoType.AD_SLOT1)
        	{
    			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_adslot, null);
    			v.setLayoutParams(new GridView.LayoutParams(GridItemSize, (int)(GridItemSize * 1.6666)));
    			mThemeGridListAdSlot.addSlot(type, v);
        		
        		return v;
        	}
        	
    		// A recycled view already has the right layout for this type, so inflation happens
    		// only when there is none.
    		if(v == null)
            {
            	switch( type )
            	{
            		case ThemeInfoType.MORE:
            		{
            			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_more, null);
            		   
            			break;
            		}
            		case ThemeInfoType.MORE_BACK:
            		{
            			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_back, null);
            			break;
            		}
            		
            		case ThemeInfoType.NOTINSTALL:
            		{
            			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_down, null);
            			break;
            		}
            		
            		case ThemeInfoType.APPLIFT:
            		{
            			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_applift, null);
            			break;
            		}
            		
            		case ThemeInfoType.SELETECT:
            		{
            			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item_select, null);
            			break;
            		}
                	
                	// Returns at once with an empty cell, skipping the size step and image binding
                	// below.
                	case ThemeInfoType.NOT_LOAD: // not installed or not loaded
    				{
            			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item, null);
            			v.setLayoutParams(new GridView.LayoutParams(GridItemSize, (int)(GridItemSize * 1.6666)));
            			return v;
    				}
            		
            		default:
            		case ThemeInfoType.NORMAL:
            		{
            			v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.teemo_theme_grid_list_item, null);
            			break;
            		}
            	}
            }
    		
    		// Set on every call, recycled views included, so all cells share the size from
    		// GridItemSize.
    		v.setLayoutParams(new GridView.LayoutParams(GridItemSize, (int)(GridItemSize * 1.6666)));
        	
            // Theme Image
        	ImageView image = (ImageView)v.findViewById(R.id.grid_item_image);
            if( image != null )
            {
            	// getImage may return null until loading finishes; the finished bitmap then
            	// arrives through onLoadImage or a full refresh in onComplete.
            	image.setImageBitmap(getThemeImage(position));
            	image.setVisibility(View.VISIBLE);
            	
                // Theme Image New
                ImageView icon_new = (ImageView)v.findViewById(R.id.grid_item_new);
                if( icon_new != null )
                {
                	// The new marker pulses only on catalogue themes flagged as new; on a recycled
                	// view the animation is cleared so it does not carry over to another theme.
                	if(isNewTheme(position) == true)
                	{
                		icon_new.setVisibility(View.VISIBLE);

                		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.moretheme_newicon);
                		icon_new.startAnimation(animation);
                	}
                	else
                	{
                		icon_new.setVisibility(View.INVISIBLE);
                		icon_new.clearAnimation();
                	}
                }

            }
        
            return v;
        }

        private Bitmap getThemeImage(int position)
        {
        	ThemeInfo theme = this.getItem( position );
        	
        	Bitmap bitmap = null;
        	
        	// A null package gives no image; empty names are passed on and return null in
        	// getBitmap.
        	if(theme.packagename == null)
        	{
        		bitmap = null;
        	}
        	else
        	{
        		bitmap = mCacheImageAsyncTask.getImage(position, 0, theme.packagename);
        	}

        	return bitmap;
        }
        
        private boolean isNewTheme(int position)
        {
        	ThemeInfo theme = this.getItem( position );
            return theme.isNew;
        }

        /**
         * Decodes the screenshot1 drawable of the installed package at full size for the detail
         * overlay, without the image cache; it returns null if the package cannot be found.
         */
        private Bitmap getThemeImageFullSize( int position )
        {
        	ThemeInfo themeInfo = this.getItem( position );
    		Context themeContext = null;
        	Bitmap bitmap = null;
			try 
			{
				themeContext = createPackageContext(themeInfo.packagename, 0);
			} catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}
			
			if(themeContext != null)
			{
				int imageid = themeContext.getResources().getIdentifier("screenshot1", "drawable", themeInfo.packagename);
				bitmap = BitmapFactory.decodeResource(themeContext.getResources(), imageid);
			}
			
            return bitmap;
        }
    };
    
    // ---------------------------------------------------------------------
    // select theme detail view
    private View mSelectThemeDetailView;
    private ImageView mSelectThemeDetailImageView;
    /**
     * Position of the tapped theme in the current adapter; ApplyTheme reads that entry again, so
     * it must still hold the same theme when the result comes back.
     */
    private int mSelectThemePosition;
    private String mSelectTheme = null;

    @Override
    public void onBackPressed() 
    {
    	// Back first closes the overlay, then returns from the catalogue list to the theme list,
    	// and only then leaves the activity.
    	if( mSelectThemeDetailView != null && mSelectThemeDetailView.getVisibility() == View.VISIBLE )
    	{
    		closeSelectThemeDetail();
    	}
    	else if( LIST_MODE == MODE.MORE_LIST )
    	{
    		toggleListMode();
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
    
    private void closeSelectThemeDetail()
    {
    	// The grid was disabled while the overlay showed, so it is enabled again here; the image
    	// is dropped so the full-size bitmap can be freed.
    	if( mSelectThemeDetailView.getVisibility() == View.VISIBLE )
    	{
	    	mSelectThemeDetailView.setVisibility(View.GONE);
	    	mSelectThemeDetailImageView.setImageDrawable(null);	    	   
	    	mThemeGridList.setEnabled(true);
    	}
    }
    
    private void showSelectThemeDetail()
    {
    	// The image is updated even when the overlay is already visible, so a second tap replaces
    	// the shown screenshot.
    	updateSelectThemeDetail();
    	    	
    	if( mSelectThemeDetailView.getVisibility() != View.VISIBLE )
    	{
    		mSelectThemeDetailView.setVisibility(View.VISIBLE);
    		// Disabling the grid keeps taps under the overlay from reaching theme cells.
    		mThemeGridList.setEnabled(false);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
            mSelectThemeDetailView.startAnimation(animation);
    	}
    }
    
    private void updateSelectThemeDetail()
    {
    	mSelectThemeDetailImageView.setImageBitmap( mThemeListAdapter.getThemeImageFullSize( mSelectThemePosition) );
    }
    
    private void makeSelectThemeDetail()
    {
    	mSelectThemeDetailImageView = (ImageView)mSelectThemeDetailView.findViewById(R.id.theme_img_detail);
    	Button apply_btn = (Button)mSelectThemeDetailView.findViewById(R.id.apply_btn);
    	Button cancel_btn = (Button)mSelectThemeDetailView.findViewById(R.id.btn_cancel);
    	
    	apply_btn.setOnClickListener(new View.OnClickListener() 
        {    			
    			@Override
    			public void onClick(View v) 
    			{
    				// The progress dialog opened here stays until onActivityResult, checkVer or
    				// StartScreenLock dismisses it.
    				ApplyThemeProgress();
    				closeSelectThemeDetail();
    			}
    		});
    	cancel_btn.setOnClickListener(new View.OnClickListener() 
        {    			
    			@Override
    			public void onClick(View v) 
    			{
    				closeSelectThemeDetail();
    			}
    		});
    }
    
    
    private final int DIALOG_THEME_CHANGE_WAIT = 1;
    
    @Override
    protected Dialog onCreateDialog(int id) {
     Dialog dialog = null;
     switch (id) { 
     case DIALOG_THEME_CHANGE_WAIT:
      {
   	   dialog = ProgressDialog.show(this, "", getString(R.string.mxlock_dialog_wait));
          dialog.setCancelable(false);
      }
      break;
     default:
         dialog = super.onCreateDialog(id);
         break;
     }
     return dialog;
    }
    
    private void ApplyThemeProgress()
    {	
    	showDialog(DIALOG_THEME_CHANGE_WAIT);
    	
    	Intent intent = new Intent();
		intent.setAction("Licence_check");
		// The theme package must provide an activity named after the package plus .MxTheme; its
		// result decides in onActivityResult whether the theme is applied.
		intent.setComponent(new ComponentName(mSelectTheme, mSelectTheme + ".MxTheme"));
		startActivityForResult(intent,RESULT_THEME);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) 
    {
    	super.onActivityResult(requestCode, resultCode, returnedIntent);
    	
	    switch(requestCode)
	    {
		    case RESULT_THEME:
		    {
		      // Only RESULT_OK applies the theme; any other result, including a cancelled
		      // activity, just closes the wait dialog.
		      if (resultCode == RESULT_OK)
		      { 	    	  
		    	  ApplyTheme();
		      }
		      else
		      {
		    	  dismissDialog(DIALOG_THEME_CHANGE_WAIT);
		      }
		    }
	    }
    }
    
    // apply
    public Boolean exceptPayment()
    {
    	int versionCode = 0;
    	
		try {
			// If the package is not found, versionCode stays 0, which passes the versionCode of 5
			// or less test below.
			versionCode = getPackageManager().getPackageInfo(mSelectTheme, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// True only for a fixed set of package names, and for one more package at versionCode 5 or
		// below.
		return  (mSelectTheme.equals("com.syvalin.mxlock.theme.honeybee")==true)?true:
				(mSelectTheme.equals("com.syvalin.mxlock.theme.screenbreak")==true)?true:
				(mSelectTheme.equals("com.syvalin.mxlock.theme.sakura")==true)?true:
				(mSelectTheme.equals("com.syvalin.mxlock.theme.bird")==true)?true:
				(mSelectTheme.equals("com.syvalin.mxlock")==true)?true:
				(mSelectTheme.equals("com.syvalin.mxlock.theme.bugslife")==true && versionCode <=5)?true:
				false;
    }
    
    // apply
    public void ApplyTheme(){ ApplyTheme(true); }
    public void ApplyTheme(Boolean isRunSmax)
    {
    	String version = null;
    	
    	try 
		{
			// This app's versionName is the locker version compared in checkVer, and the default
			// when a theme sets no requestVersion.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
    		
    	Bundle aBundle = null;
    	String requestVersion = null;
    	
    	try {
    		aBundle = getPackageManager().getApplicationInfo(mSelectTheme, PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    	
		// A theme without meta-data is never marked as a security theme and is treated as needing
		// only the current locker version.
		if(aBundle == null)
		{
			requestVersion = version;
			
			MxLockManager.setIsSecurityTheme(this, false);
		}
		else
		{
			requestVersion = aBundle.getString("requestVersion");
			//기본값은 false
			try {
				MxLockManager.setIsSecurityTheme(this, aBundle.getBoolean("securityTheme", false));
			} catch (Exception e_final) {
				MxLockManager.setIsSecurityTheme(this, false);
			}
		}
				 
		if(requestVersion == null)
			requestVersion = version;
		
		// checkVer returns false and shows its own update dialog when the theme needs a newer
		// locker, so nothing below runs and no selection is stored.
		if (checkVer(version,requestVersion))
  	    {
  	        // The name and package stored come from the adapter entry at mSelectThemePosition, not
  	        // from mSelectTheme.
  	        ThemeInfo clickThemeInfo = mThemeListAdapter.getItem( mSelectThemePosition );
  	        MxLockManager.setSelectTheme(getApplicationContext(), clickThemeInfo.name);
  			MxLockManager.setSelectPackage(getApplicationContext(), clickThemeInfo.packagename);
  			
  			
  			// Applying a theme also turns the lock on, starting the service first if it is not
  			// running.
  			if( MxLockManager.getEnabled(getApplicationContext()) == false )
  			{
  				if( MxLockService.GetService() == null )
  				{
  					boolean keyguard = !MxLockManager.getSystemLock(getApplicationContext());
  					MxLockManager.startService(getApplicationContext(), keyguard);
  				}
  				
  				MxLockManager.setEnabled(getApplicationContext(), true);
  			}

  	        // ThemeGridList Activity를 거친 후에는 Reset를 시킴.
  			if(MxLockScreenLockActivity.isThemeChange == false)
  				MxLockMainTabActivity.getTabActivity().resetTab();
  	        
  	        if( MxLockService.GetService() != null )
  	        {
  	        	SmaxView.mRes = null; // change theme
  				MxLockService.GetService().MakeSmaxContent(getApplicationContext());
  	        }
  	        
  	        setSelectedTheme(mSelectTheme);
  	        
  	        MxLockMainTabActivity.getTabActivity().updateBackground();
  	        
  	        // Keeps onResume from rebuilding the grid until StartScreenLock clears this flag after
  	        // the ad closes.
  	        isLockListUpdate = true;
  	        
        	//광고 열기
            TiaAdFull fullsizeAd = new TiaAdFull(this, mTiaAdFullListener);
            fullsizeAd.open();

  	        GoogleAnalyticsHelper.sendEvent(this, "ACTION_THEME_APPLY", clickThemeInfo.packagename, false);
  	        
  	        
  	    }

    } 
    
       private TiaAdFull.TiaAdFullListener mTiaAdFullListener = new TiaAdFull.TiaAdFullListener()
       {
  		@Override
  		public void onClose() 
  		{
  			// StartScreenLock runs only when the full-screen ad closes, and it is what dismisses
  			// the wait dialog.
  			StartScreenLock(getApplicationContext(), true);
  		}
      };
      
      private void StartScreenLock(Context context, boolean isThemeApply)
      {
      	{
      		// Unless both the lock activity's theme-change flag and isThemeApply are true, the
      		// lock screen is started, if the lock is enabled; otherwise the running lock activity
      		// is closed and the service restarted.
      		if(MxLockScreenLockActivity.isThemeChange == false || isThemeApply == false)
      		{
      			if(MxLockManager.getEnabled(getApplicationContext()))
      			{
  	    			Intent lockscreen = new Intent(context, MxLockScreenLockActivity.class);		    	    			
  	    			lockscreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  	    			// The lock activity is started from the main tab activity with
  	    			// FLAG_ACTIVITY_NEW_TASK, so it opens in its own task.
  	    			MxLockMainTabActivity.getTabActivity().startActivity(lockscreen);
      			}
      		}
      		else
      		{
      			if(MxLockScreenLockActivity.m_this != null)
      			{
      				MxLockScreenLockActivity.m_this.finish();
      				MxLockScreenLockActivity.m_this = null;
      			}
      			
      			// Before this activity finishes, MxLockManager stores a flag for the lock screen,
      			// then the service is stopped and started again with the system-lock setting.
      			MxLockManager.setIsThemeChangeGoLockScreen(this, true);
      			System.gc();
      			finish();
      			
  				MxLockManager.stopService(getApplicationContext(), true);
  				boolean keyguard = MxLockManager.getSystemLock(getApplicationContext());
  				MxLockManager.startService(getApplicationContext(), keyguard);
  				
      		}
      	}
  		// Runs on both branches, closing the wait dialog opened by ApplyThemeProgress.
  		dismissDialog(DIALOG_THEME_CHANGE_WAIT);   
  		
  		isLockListUpdate = false;
      }
        
    // returns false (and shows the update dialog) when the theme needs a newer locker version
    public boolean checkVer(String lockerVersion, String themeVersion)
    {
    	try 
    	{
	    	boolean result = false;
	    	String[] locker = lockerVersion.split("\\.");
	    	String[] theme 	= themeVersion.split("\\.");
	    	
	    	int[] ver_locker = { Integer.parseInt(locker[0]), Integer.parseInt(locker[1]), Integer.parseInt(locker[2]) };
	    	// A two-part theme version such as "2.1" is read as "2.1.0".
	    	int[] ver_theme = { Integer.parseInt(theme[0]), Integer.parseInt(theme[1]), (theme.length < 3)? 0 : Integer.parseInt(theme[2]) };
	    	
	    	// Compares major, minor and patch in turn and stops at the first that differs. Locker
	    	// 3.2.1 with theme 3.3 gives true at the minor part, so the update dialog shows; with
	    	// theme 3.2 the patch 0 is below 1 and the theme is accepted.
	    	for(int i = 0 ; i < 3 ; i++)
	    	{
	    		if(ver_theme[i] == ver_locker[i])
	    		{
	    			continue;
	    		}
	    		else if(ver_theme[i] > ver_locker[i])
	    		{
	    			result = true;
	    			break;
	    		}
	    		else
	    		{
	    			result = false;
	    			break;
	    		}
	    	}
	    	
	    	if(result)
	    	{
	    		// The wait dialog is closed before the update dialog so the two do not show at
	    		// once.
	    		dismissDialog(DIALOG_THEME_CHANGE_WAIT);
	    		
	    		new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.icon)
	    		.setTitle(R.string.app_name)			
	    		.setMessage(R.string.mxlock_dialog_update)
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    		{
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) 
	    			{
	    				Utilities.goMarketTiaLock(getApplicationContext());
	    				dialog.dismiss();
	    			}
	    		})
	    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    		{
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) 
	    			{
	    				dialog.dismiss();
	    			}
	    		})
	    		.show();
	    	}
	    	
	    	return !result;
    	} 
    	catch (Exception e) 
    	{
    		// Any failure, such as a null version, a version with fewer parts than read above or a
    		// non-numeric part, accepts the theme.
    		return true;
		}
    } 
    
    /**
     * Set by ApplyTheme after a successful apply and cleared at the end of StartScreenLock;
     * onResume reads it.
     */
    private Boolean isLockListUpdate = false;
}
