/*
 * Wraps a Dialog around a layout that may hold a title, a message, ok and cancel buttons and a
 * do-not-show-again checkbox. Each setter looks up its view by id, and most do nothing when the
 * layout lacks that view, so one class serves several layouts. Setting a button listener also
 * makes that button visible, and touch events can be forwarded to an OnTouchEventListener.
 */
package com.syvalin.mxlock;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TeemoDialog extends Dialog {

	public interface OnTouchEventListener {
		public boolean onTouchEvent(MotionEvent event);
	}

	private OnTouchEventListener mOnTouchEventListener;

	public TeemoDialog(Context context) {
		// Without a layout id, the default message layout is used with a translucent, title-less
		// theme.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.teemo_dialog_msg);
	}

	public TeemoDialog(Context context, int layoutResID) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(layoutResID);
	}

    public TeemoDialog(Context context, int layoutResID, int theme) {
        super(context, theme);
        setContentView(layoutResID);
    }

	@Override
	public void setTitle(CharSequence title) {
		// The title text lives in the content layout, not the window title; title_layout must
		// exist whenever the title view does.
		TextView tv = (TextView)findViewById(android.R.id.title);
		if(tv != null){
			tv.setText(title);
			findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setTitle(int titleId) {
		TextView tv = (TextView)findViewById(android.R.id.title);
		if(tv != null){
			tv.setText(titleId);
			findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
		}
	}

	public void setMessage(CharSequence message) {
		TextView tv = (TextView)findViewById(android.R.id.message);
		if(tv != null){
			tv.setText(message);
		}
	}

	public void setMessage(int messageId) {
		TextView tv = (TextView)findViewById(android.R.id.message);
		if(tv != null){
			tv.setText(messageId);
		}
	}

	public TextView getMessageTextView() {
		return (TextView)findViewById(android.R.id.message);
	}

	public Button getPositiveButton() {
		return (Button)findViewById(R.id.btn_ok);
	}

	/**
	 * This method and setBodyLineHide expect the layout to contain the named line view.
	 */
	public void setTitleLineHide() {
		findViewById(R.id.title_line).setVisibility(View.GONE);
	}

	public void setBodyLineHide() {
		findViewById(R.id.body_line).setVisibility(View.GONE);
	}

	/**
	 * This also makes the button visible, so callers set listeners only for buttons they want
	 * shown.
	 */
	public void setOnClickPositiveButton(android.view.View.OnClickListener onClickListener) {
		Button btn_ok = (Button)findViewById(R.id.btn_ok);
		if(btn_ok != null){
			btn_ok.setOnClickListener(onClickListener);
			btn_ok.setVisibility(View.VISIBLE);
		}
	}

	public Button getNegativeButton() {
		return (Button)findViewById(R.id.btn_cancel);
	}

	public void setOnClickNegativeButton(android.view.View.OnClickListener onClickListener) {
		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		if(btn_cancel != null){
			btn_cancel.setOnClickListener(onClickListener);
			btn_cancel.setVisibility(View.VISIBLE);
		}
	}

	public void setHideNotMoreCheckBox() {
		View checkbox = findViewById(R.id.checkbox_layout);
		if(checkbox != null){
			checkbox.setVisibility(View.GONE);
		}
	}

	public void setCheckBoxGravity(int gravity) {
		CheckBox checkbox = (CheckBox)findViewById(android.R.id.checkbox);
		// Assumes the checkbox's direct parent is a LinearLayout.
		if(checkbox != null){
			((LinearLayout)checkbox.getParent()).setGravity(gravity);
		}
	}

	public boolean getIsCheckedNotMore(){
		CheckBox checkbox = (CheckBox)findViewById(android.R.id.checkbox);
		// A layout without the checkbox reads as unchecked.
		return checkbox != null ? checkbox.isChecked() : false;
	}

	public void setOnTouchEventListener(OnTouchEventListener o) {
		mOnTouchEventListener = o;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The listener sees each event, but its return value is ignored and false is always
		// returned.
		if (mOnTouchEventListener != null)
			mOnTouchEventListener.onTouchEvent(event);

		return false;
	}
}
