/*
 * Lays out, vertically, a centered row of page indicator dots above a full-width button that opens
 * MxWebView. Both constructors build the two rows through initialization. setPageSize then creates
 * one dot per page and setPageIndex moves the highlighted dot, so setPageSize must run before
 * setPageIndex.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvalin.mxlock.webview.MxWebView;

public class PageControl extends LinearLayout implements IPageControl{
	
	private ImageView[] mView;
	private LinearLayout mLayout;
	/**
	 * Zero-based index of the highlighted dot.
	 */
	private int mCurrentPage;
	private int mPageSize;
	private Drawable mDrawable;
	private Drawable mCurrentDrawable;
	private Context mCon;

	public PageControl(Context context) 
	{
		 super(context);
		 initialization(context);
	}
	
	public PageControl(Context context, AttributeSet attrs) 
	{
		  super(context, attrs);
		  initialization(context);
	}

	private final void initialization(Context c)
	{
		
		initDrawable();
		mCon = c;
		mCurrentPage = 0;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Dot row, kept in mLayout so setPageSize can add dots later; it has 20 px margins above
		// and below.
		LinearLayout layout = new LinearLayout(c);
		LinearLayout.LayoutParams params = newParams();
		params.gravity = Gravity.CENTER;
		params.bottomMargin=20;
		params.topMargin=20;
		
		layout.setLayoutParams(params);
		mLayout = layout;
		addView(mLayout);
		
		layout = new LinearLayout(c);
		params = newParams();
		params.gravity = Gravity.CENTER;
		
		WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
		
		int width = wm.getDefaultDisplay().getWidth();
		
		// The button's height is 12% of the screen width: a 720 px wide screen gives 86 after
		// truncation.
		int height = (int)(width*0.12);
		
		layout.setLayoutParams(params);
		final ImageButton ib = new ImageButton(mCon);
		ib.setMinimumHeight(height);
		ib.setMinimumWidth(width);
		
		final Drawable release_draw = this.getResources().getDrawable(R.drawable.moretheme_p);
		final Drawable press_draw = this.getResources().getDrawable(R.drawable.moretheme_d);
		
		ib.setBackgroundDrawable(release_draw);
		
		layout.addView(ib);
		// The pressed look is swapped by hand on a down event and reset on cancel or up.
		ib.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					ib.setBackgroundDrawable(press_draw);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					ib.setBackgroundDrawable(release_draw);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					ib.setBackgroundDrawable(release_draw);
					// a lift outside the button cancels the press
					if (event.getX() < 0 || event.getY() < 0 || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()) return false;
					// A release inside the button opens MxWebView in a new task, or brings an
					// existing instance forward, passing a URL extra and an MID extra.
					Intent intent = new Intent(mCon ,MxWebView.class);
					intent.putExtra("URL" ,"http://themes.example/mx/app/Info.do?cmd=getUrl");

					intent.putExtra("MID" ,"mid=APP_ID");  
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
					mCon.startActivity(intent);
				}
				
				// Returning false leaves each event to the button's own touch handling as well.
				return false;
			}
			
		});
		
		addView(layout);
		
	}

	
	private final void initDrawable()
	{
		mDrawable = this.getResources().getDrawable(R.drawable.indicator_d);
		mCurrentDrawable = this.getResources().getDrawable(R.drawable.indicator_p);
	}
	
	static LinearLayout.LayoutParams newParams()
	{
		    return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		    					LayoutParams.WRAP_CONTENT);
	}
	 
	 public int getCurrentPageIndex()
	 {
		 return mCurrentPage;
	 }
	 
	 public void setPageSize(int size)
	 {
		 mPageSize = size;
		 
		 // Dots are appended to mLayout; the one matching mCurrentPage gets the highlighted
		 // drawable, and each dot after the first has a 10 px left margin.
		 mView = new ImageView[size];
		 for(int i=0; i<size; i++)
		 {
			 mView[i] = new ImageView(mCon);
			 if(mCurrentPage == i)
			 {
				 mView[i].setImageDrawable(mCurrentDrawable);
			 }
			 else
				 mView[i].setImageDrawable(mDrawable);
			 LinearLayout.LayoutParams params = newParams();
			 params.gravity = Gravity.CENTER_VERTICAL;
			 if(i >0)
				 params.leftMargin = 10;
			 mView[i].setLayoutParams(params);
			 
			 mLayout.addView(mView[i]);
		 }
	 }
	 
	 public int getPageSize()
	 {
		 return mPageSize;
	 }
	 
	 public void setPageIndex(int index)
	 {
		 // Unhighlights the old dot before moving; index must be within 0 to the page size minus
		 // 1.
		 mView[mCurrentPage].setImageDrawable(mDrawable);
		 mCurrentPage = index;
		 mView[mCurrentPage].setImageDrawable(mCurrentDrawable);
	 }	 
}
