/*
 * Shows stored ad rows, one ContentValues per row, in a ListView, drawing each row as a
 * ListItemLayout. getView reuses recycled rows through a Holder kept in the view's tag. It loads
 * the thumbnail from the local adimage folder file named by the row's "pic1" value and sets the
 * title from "title". The description and reward text are fixed literals.
 */
package com.zalvedor.costperlib.cpc;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvedor.costperlib.customview.ListItemLayout;
import com.zalvedor.costperlib.utils.Logger;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {
	private static final String TAG = "ListAdapter";
	
	/**
	 * Held by reference, not copied, so later changes to the list show up in getCount, getItem and
	 * getView.
	 */
	private ArrayList<ContentValues> mValues;
	private Context mContext;

	public ListAdapter(Context context, ArrayList<ContentValues> values) {
		this.mContext = context;
		this.mValues = values;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        
        // A new layout and Holder are built only when there is no recycled view; otherwise the
        // cached child views are taken from the tag.
        if (convertView == null) {
        	convertView = new ListItemLayout(mContext);
        	
        	holder = new Holder();
        	holder.iv_item_thumb = ((ListItemLayout) convertView).getThumbNailView();
        	holder.tv_item_title = ((ListItemLayout) convertView).getItemTitleView();
        	holder.tv_item_desc = ((ListItemLayout) convertView).getItemDescView();
        	holder.tv_item_reward = ((ListItemLayout) convertView).getRewardPriceView();
            
        	convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        
        ContentValues cv = mValues.get(position);
        if(cv != null) {
        	Uri uri = null;
        	try {
        		String file_path = "file://" + getFolderPath() + cv.getAsString("pic1") + ".jpg";
        		
        		if(file_path != null) {
        			Logger.i(TAG, "file_path : " + file_path);
        			uri = Uri.parse(file_path);
        			holder.iv_item_thumb.setImageURI(uri);
        		}
        		
        		holder.tv_item_title.setText(cv.getAsString("title"));
        		// These literals are shown for every row, whatever the row holds.
        		holder.tv_item_desc.setText("설명설명설명");
        		holder.tv_item_reward.setText("100원");
        		
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return convertView;
    }
	
	/**
	 * Uses the same folder layout as the download task, built with this app's package name.
	 */
	private String getFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mContext.getPackageName() + "/adimage/";
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public ContentValues getItem(int position) {
		return mValues.get(position);
	}
	
	private static class Holder {
		public ImageView iv_item_thumb;
		public TextView tv_item_title;
		public TextView tv_item_desc;
		public TextView tv_item_reward;
	}
}
