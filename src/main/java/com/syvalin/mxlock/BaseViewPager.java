package com.syvalin.mxlock;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

/**
 * Paged view for ThemeListActivity: a support ViewPager filling the space above a PageControl
 * (page dots and the more-themes button). The control's page count and current dot, and the
 * adapter's current page, follow the pager.
 */
public class BaseViewPager extends LinearLayout {
	private ViewPager mPager;
	private PageControl mPageControl;
	private PageAdapter mAdapter;

	public BaseViewPager(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		mPager = new ViewPager(context);
		// Only page changes made by the pager reach the control and the adapter. Either may still
		// be unset, so each one is checked.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mPageControl != null)
					mPageControl.setPageIndex(position);
				if (mAdapter != null)
					mAdapter.setPageIndex(position);
			}
		});
		// Height 0 with weight 1 lets the pager take whatever height the page control, added
		// later, leaves.
		addView(mPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	/**
	 * Places the control under the pager. Call before setAdapter, which sets its page count.
	 */
	public void setPageControl(PageControl pageControl) {
		mPageControl = pageControl;
		// It is added after the pager, so it sits below the pager in the vertical layout.
		addView(mPageControl);
	}

	/**
	 * Shows the adapter's pages from the first one, and sizes the page control to them.
	 */
	public void setAdapter(PageAdapter adapter) {
		mAdapter = adapter;
		mPager.setAdapter(adapter);
		if (mPageControl != null)
			mPageControl.setPageSize(adapter.getCount());
	}
}
