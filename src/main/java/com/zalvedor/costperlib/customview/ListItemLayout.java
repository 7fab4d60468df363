/*
 * Builds a fixed-height list row in code, with a square thumbnail pinned left, a black reward box
 * pinned right holding a fixed label above a price, and a two-line title and description column
 * stretched between them. The constructor converts sizes before calling init(), which reads them
 * for every layout param. Callers fill the row through the four getters; the reward label is the
 * only text set here.
 */
package com.zalvedor.costperlib.customview;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvedor.costperlib.utils.DisplayUtil;

public class ListItemLayout extends RelativeLayout {

	/**
	 * Ids are small fixed integers so the LEFT_OF and RIGHT_OF rules can refer to sibling views;
	 * they need to be unique only within this row.
	 */
	private static final int ID_THUMB = 1;
	
	private static final int ID_LL_REWARD = 2;
	private static final int ID_REWARD_TITLE = 3;
	private static final int ID_REWARD_PRICE = 4;
	
	private static final int ID_LL_ITEM = 5;
	private static final int ID_ITEM_TITLE = 6;
	private static final int ID_ITEM_DESC = 7;
	
	
	private LinearLayout ll_reward, ll_item;
	private TextView reward_title, reward_price, item_title, item_desc;	
	private ImageView thumbnail;
	
	/**
	 * These stay 0 until the constructor fills them, so init() must run after the conversions or
	 * every child would get zero size.
	 */
	private int px_layout_height	= 0;
	private int px_width			= 0;
	private int px_height			= 0;
	private int px_margin			= 0;
	private int sp_title_size		= 0;
	private int sp_desc_size		= 0;
	
	private Context context;

	public ListItemLayout(Context _context) {
		super(_context);
		this.context = _context;
		
		// All sizes but the text sizes are converted from dp once here, so a row keeps the same
		// physical size across screen densities.
		px_layout_height = DisplayUtil.dipToPixel(context, 72);
		px_width = DisplayUtil.dipToPixel(context, 64);
		// Width and height are equal, which makes the thumbnail square, and the reward box and
		// item column reuse px_height, so all three children are 64dp tall.
		px_height = DisplayUtil.dipToPixel(context, 64);
		px_margin = DisplayUtil.dipToPixel(context, 15);
		sp_title_size = 10; // setTextSize takes scaled units, which it converts itself
		sp_desc_size = 9;		
		
		init();
	}
	
	public ImageView getThumbNailView() {
		return this.thumbnail;
	}
	
	public TextView getRewardPriceView() {
		return this.reward_price;
	}
	public TextView getItemTitleView() {
		return this.item_title;
	}
	public TextView getItemDescView() {
		return this.item_desc;
	}
	
	private void init() {
		
	// Layout
		AbsListView.LayoutParams layoutParams 	= new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, px_layout_height);
		setLayoutParams(layoutParams);
		setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
	
	// ImageView
		thumbnail = new ImageView(context);
		thumbnail.setId(ID_THUMB);
		RelativeLayout.LayoutParams rl_thumb_params = new RelativeLayout.LayoutParams(px_width, px_height);
		rl_thumb_params.leftMargin = px_margin;		
		rl_thumb_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);				
		rl_thumb_params.addRule(RelativeLayout.CENTER_VERTICAL);
		thumbnail.setLayoutParams(rl_thumb_params);
		
	// Reward Layout
		ll_reward = new LinearLayout(context);
		ll_reward.setId(ID_LL_REWARD);		
		// Width wraps the text, so a longer price widens the box and narrows the item column
		// beside it.
		RelativeLayout.LayoutParams rl_ll_reward_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, px_height);
		rl_ll_reward_params.rightMargin = px_margin;			 
		rl_ll_reward_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_ll_reward_params.addRule(RelativeLayout.CENTER_VERTICAL);
		ll_reward.setLayoutParams(rl_ll_reward_params);						
		ll_reward.setOrientation(LinearLayout.VERTICAL);
		ll_reward.setGravity(Gravity.CENTER);
		ll_reward.setBackgroundColor(context.getResources().getColor(android.R.color.black));
		
		reward_title = new TextView(context);
		reward_title.setId(ID_REWARD_TITLE);
		reward_title.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		reward_title.setText("적립금");
		reward_title.setGravity(Gravity.CENTER);
		reward_title.setTextColor(context.getResources().getColor(android.R.color.white));
		// setTextSize(float) reads the value as scaled pixels, so 10 follows the user's font
		// scale.
		reward_title.setTextSize(sp_title_size);
		reward_title.setSingleLine(true);
				
		reward_price = new TextView(context);
		reward_price.setId(ID_REWARD_PRICE);
		reward_price.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		reward_price.setGravity(Gravity.CENTER);
		reward_price.setTextColor(context.getResources().getColor(android.R.color.white));
		reward_price.setTextSize(sp_desc_size);			
		reward_price.setSingleLine(true);

		// Add order sets the vertical order: the label sits above the price.
		ll_reward.addView(reward_title);
		ll_reward.addView(reward_price);

	// Item
		ll_item = new LinearLayout(context);
		ll_item.setId(ID_LL_ITEM);
		// MATCH_PARENT is narrowed by the LEFT_OF and RIGHT_OF rules, so the column fills only the
		// gap between thumbnail and reward box, less 15dp on each side.
		RelativeLayout.LayoutParams rl_ll_item_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, px_height);
		rl_ll_item_params.leftMargin = px_margin;
		rl_ll_item_params.rightMargin = px_margin;
		rl_ll_item_params.addRule(RelativeLayout.LEFT_OF, ID_LL_REWARD);
		rl_ll_item_params.addRule(RelativeLayout.RIGHT_OF, ID_THUMB);
		rl_ll_item_params.addRule(RelativeLayout.CENTER_VERTICAL);
		ll_item.setLayoutParams(rl_ll_item_params);
		ll_item.setGravity(Gravity.CENTER_VERTICAL);
		ll_item.setOrientation(LinearLayout.VERTICAL);
				
		item_title = new TextView(context);
		item_title.setId(ID_ITEM_TITLE);
		item_title.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		item_title.setTextColor(context.getResources().getColor(android.R.color.white));
		item_title.setTextSize(sp_title_size);
		item_title.setGravity(Gravity.CENTER_VERTICAL);
		// Single-line text keeps title and description to one line each inside the 64dp column.
		item_title.setSingleLine(true);
		
		item_desc = new TextView(context);
		item_desc.setId(ID_ITEM_DESC);
		item_desc.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		item_desc.setTextColor(context.getResources().getColor(android.R.color.white));
		item_desc.setTextSize(sp_desc_size);
		item_desc.setGravity(Gravity.CENTER_VERTICAL);	
		item_desc.setSingleLine(true);
		
		ll_item.addView(item_title);
		ll_item.addView(item_desc);
		
		// ll_item is added last, but its rules name the other children by id, which RelativeLayout
		// resolves whatever the add order.
		addView(thumbnail);
		addView(ll_reward);
		addView(ll_item);		
	}	
}
