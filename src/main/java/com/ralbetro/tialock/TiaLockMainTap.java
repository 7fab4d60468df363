/*
 * A LinearLayout that inflates four tab buttons when constructed. Each button is tagged with a
 * TapHolder that switches between its normal and focused image and text color. A click moves the
 * focus first and then passes the tab index to the optional listener. current holds the focused
 * child index, and setCurrentTapFocus ignores indexes that are out of range or already focused.
 */
package com.ralbetro.tialock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvalin.mxlock.R;

public class TiaLockMainTap extends LinearLayout {
	public int COLOR_NORMAL;
	public int COLOR_FOCUS;
	/**
	 * Must match the cases in setTabViewImage (0 to 3); a button at any larger index would be
	 * inflated with no image or title.
	 */
	private final int SIZE = 4;
	/**
	 * Starts at 1 so that makeMenuButton's setCurrentTapFocus(0) is not rejected. Trace: child 1
	 * is set to normal, child 0 to focus, and current becomes 0; tabs 2 and 3 keep the state from
	 * the inflated layout.
	 */
	private int current = 1;

	private OnClickTapListener mOnClickTapListener = null;

	public TiaLockMainTap(Context context) {
		super(context);
		initialization();
	}

	public TiaLockMainTap(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialization();
	}
	public TiaLockMainTap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialization();
	}
	public void initialization(){
		// The colors must be read before makeMenuButton, because normal() and focus() apply them.
		COLOR_NORMAL = getContext().getResources().getColor(R.color.teemo_tab_text_normal);
		COLOR_FOCUS = getContext().getResources().getColor(R.color.teemo_tab_text_focus);
		makeMenuButton();
	}
	private void makeMenuButton()  {
		for(int i=0; i<SIZE; i++){			
			// Inflating with a null root drops the root's XML layout params, so addView gives each
			// button default params.
			View child = setTabViewImage(i, LayoutInflater.from(getContext()).inflate(R.layout.teemo_tab_btn, null));
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is the TapHolder set in setTabViewImage.
					onClickTapButton((TapHolder)v.getTag());
				}	
			});
			addView(child);
		}

		setCurrentTapFocus(0);
	}


	public interface OnClickTapListener {
		public void onClickTap(int position);
	}
	
	public void setOnClickTapListener(OnClickTapListener onClickTapListener) {
		mOnClickTapListener = onClickTapListener;
	}

	private void onClickTapButton(TapHolder tapHolder) {
		// Focus changes before the listener runs. Clicking the tab that is already focused still
		// notifies the listener, even though the focus stays the same.
		setCurrentTapFocus(tapHolder.getIndex());
		if(mOnClickTapListener != null){
			mOnClickTapListener.onClickTap(tapHolder.getIndex());
		}
	}
	
	public void setCurrentTapFocus(int index){
		if(index < 0 || index >= SIZE || current==index) return;
		
		// Assumes the children are only the tab buttons, in index order; any other child would
		// break the getChildAt mapping.
		View child = getChildAt(current);
			TapHolder holder = (TapHolder)child.getTag();
			holder.normal();

		child = getChildAt(index);
			holder = (TapHolder)child.getTag();
			holder.focus();

			current = index;
	}

	

	/**
	 * An inner (non-static) class, so normal() and focus() can read the outer color fields.
	 */
	private class TapHolder{
		private int index;
		private ImageView normal = null;
		private ImageView focus = null;
		private TextView text = null;
		
		public TapHolder(int index, ImageView normal, ImageView focus, TextView text){			
			this.index = index;
			this.normal = normal;
			this.focus = focus;
			this.text = text;
		}
		
		public int getIndex(){
			return this.index;
		}
		private void normal(){
			this.normal.setVisibility(View.VISIBLE);
			this.focus.setVisibility(View.INVISIBLE);
			this.text.setTextColor(COLOR_NORMAL);
		}
		private void focus(){
			this.normal.setVisibility(View.INVISIBLE);
			this.focus.setVisibility(View.VISIBLE);
			this.text.setTextColor(COLOR_FOCUS);
		}
	}
	private View setTabViewImage(int index, View view){
		
    	ImageView imageNormal = (ImageView) view.findViewById(R.id.img_normal);
    	ImageView imageFocus = (ImageView) view.findViewById(R.id.img_focus);
    	TextView titleText = (TextView) view.findViewById(R.id.title_text);
    	
    	TapHolder tapHolder = new TapHolder(index, imageNormal, imageFocus, titleText);
    	// The holder is tagged before the switch, so every index, including unhandled ones, has a
    	// TapHolder for the click and focus code.
    	view.setTag(tapHolder);
    	    	
    	switch (index) {
	    	case 0:
	    		imageNormal.setImageResource(R.drawable.tialock_lockscreen_btnmytheme);
	    		imageFocus.setImageResource(R.drawable.tialock_lockscreen_btnmytheme_f);
	    		titleText.setText(R.string.tab_title0);    		
	    		break;
	    	case 1:
	    		imageNormal.setImageResource(R.drawable.tialock_lockscreen_btnthemesetting);
	    		imageFocus.setImageResource(R.drawable.tialock_lockscreen_btnthemesetting_f);
	    		titleText.setText(R.string.tab_title1);    
	    		break;
	    	case 2:
	    		imageNormal.setImageResource(R.drawable.tialock_lockscreen_btnlocksetting);
	    		imageFocus.setImageResource(R.drawable.tialock_lockscreen_btnlocksetting_f);
	    		titleText.setText(R.string.tab_title2);
	    		break;
	    	case 3:
	    		imageNormal.setImageResource(R.drawable.tialock_lockscreen_btnhelp);
	    		imageFocus.setImageResource(R.drawable.tialock_lockscreen_btnhelp_f);
	    		titleText.setText(R.string.tab_title3);
	    		break;
	    	default:
				break;
		}
		
		
		return view;
	}

}
