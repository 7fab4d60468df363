/*
 * Builds one theme-detail cell. It inflates the detail layout, shows the given drawable over a
 * fixed large thumbnail background, and wires the apply and cancel buttons to post messages to the
 * supplied handler. The apply message carries the index given at construction in arg1, so the
 * handler can tell which theme was chosen. The cancel message always carries 0.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BaseViewImage extends LinearLayout {	
	private Handler	mHandler;
	private int		mIndex;
	
	public BaseViewImage(Context context, Drawable img, String text, int index, Handler mxlockHandler) {
		super(context);
		
		// The handler and index are kept in fields because the click listeners below run later and
		// need both to build their messages.
		mHandler = mxlockHandler;
		mIndex   = index;
	
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cellView = layoutInflater.inflate(R.layout.theme_select_detail, null);
		// Layout params are set by hand because the cell is inflated with a null parent, which
		// drops the root's own params; fill-parent makes it take the whole of this LinearLayout.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		cellView.setLayoutParams(layoutParams);
		
		ImageView iv = (ImageView) cellView.findViewById(R.id.theme_img_detail);
		ImageView iv_bg = (ImageView) cellView.findViewById(R.id.theme_img_detail_bg_big);
		
		iv.setImageDrawable(img);
		iv_bg.setImageDrawable(getResources().getDrawable(R.drawable.thumbnail_bg_big));
		
		ImageButton apply_bt = (ImageButton)cellView.findViewById(R.id.apply_btn);
		ImageButton cancle_bt = (ImageButton)cellView.findViewById(R.id.cancle_btn);
		
		apply_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// apply the theme at mIndex
				Message msg = Message.obtain(mHandler, ThemeListActivity.DETAIL_THEME_APPLY, mIndex, 0, null);
				// sendMessage only queues the message, so the apply or cancel work runs later on
				// the handler's thread, not inside this click callback.
				mHandler.sendMessage(msg);
			}
		});
		cancle_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel theme selection
				Message msg = Message.obtain(mHandler, ThemeListActivity.DETAIL_THEME_CANCEL, 0, 0, null);
				mHandler.sendMessage(msg);
			}
		});

		addView(cellView);
	}
}
