/*
 * Shows a four-digit PIN pad and reports entry progress to an onSecurityListener. Each keypad
 * button carries a tag, and one shared click listener routes it to numberBtnClick. That method
 * edits the pinCode string, redraws the four dot icons through updatePinState and then fires
 * onStart, onChange or onResult depending on the new length. The owner answers a full PIN by
 * calling resultMatchingFail or viewDrawClear, which empty the PIN and redraw the dots without any
 * callback.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TeemoBasePINCodeView extends BaseSecurityView {

	private onSecurityListener mResultListener;

	private OnClickListener numberBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			numberBtnClick((String) v.getTag());
		}
	};

	/**
	 * One indicator per digit; updatePinState fills them in order starting at index 0.
	 */
	private ImageView[] hiddenIcon = new ImageView[4];
	private String pinCode = "";

	public TeemoBasePINCodeView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View childView = inflater.inflate(R.layout.teemo_lockscreen_security_pin, null);
		addView(childView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// Returning true consumes every touch that no keypad button takes, so it does not reach
		// views underneath.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		hiddenIcon[0] = (ImageView) findViewById(R.id.pin_hidden_0);
		hiddenIcon[1] = (ImageView) findViewById(R.id.pin_hidden_1);
		hiddenIcon[2] = (ImageView) findViewById(R.id.pin_hidden_2);
		hiddenIcon[3] = (ImageView) findViewById(R.id.pin_hidden_3);

		int[] numberbtn = {R.id.pin_numberbtn_0, R.id.pin_numberbtn_1, R.id.pin_numberbtn_2, R.id.pin_numberbtn_3
				, R.id.pin_numberbtn_4, R.id.pin_numberbtn_5, R.id.pin_numberbtn_6, R.id.pin_numberbtn_7
				, R.id.pin_numberbtn_8, R.id.pin_numberbtn_9, R.id.pin_numberbtn_x, R.id.pin_numberbtn_cancel};
		// Tags line up by index with the ids above; "re" removes the last digit, "cancel" closes,
		// and the rest are appended as digits.
		String[] btnTag = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "re", "cancel"};

		for (int i=0; i < numberbtn.length; i++) {
			ImageButton imageButton = (ImageButton) findViewById(numberbtn[i]);
			imageButton.setOnClickListener(numberBtnOnClickListener);
			imageButton.setTag(btnTag[i]);
		}
	}

	private void updatePinState() {
		// Dots up to index length-1 are filled: with "12" checksize is 1, so dots 0 and 1 show the
		// filled image and dots 2 and 3 the empty one.
		int checksize = pinCode.length() - 1;
		for (int i = 0; i < 4; i++) {
			if (checksize < i) {
				hiddenIcon[i].setImageResource(R.drawable.tialock_lockscreen_btnpage);
			} else {
				hiddenIcon[i].setImageResource(R.drawable.tialock_lockscreen_btnpage_f);
			}
		}
	}

	private void numberBtnClick(String tag) {
		if (tag.equals("re")) {
			if (pinCode.length() > 0) {
				pinCode = pinCode.substring(0, pinCode.length()-1);
			}
		} else if (tag.equals("cancel")) {
			if (mResultListener != null) {
				mResultListener.onClose();
			}
			// Cancel leaves the PIN and dots untouched and fires no progress callback.
			return;
		} else {
			// A fifth digit is dropped before any redraw or callback, so onResult fires once per
			// filled PIN; for example "123" plus "4" reports "1234".
			if (pinCode.length() > 3) {
				return;
			}
			pinCode = pinCode + tag;
		}

		updatePinState();

		if (pinCode.length() == 4) {
			if (mResultListener != null) {
				mResultListener.onResult(this, pinCode);
			}
		} else if (pinCode.length() == 0) {
			if (mResultListener != null) {
				mResultListener.onStart();
			}
		} else {
			if (mResultListener != null) {
				mResultListener.onChange();
			}
		}
	}

	@Override
	public void setTouchEnable(boolean isEnable) {
	}

	@Override
	public void setOnSecurityListener(onSecurityListener listener) {
		mResultListener = listener;
	}

	@Override
	public void setBackgroundColor(int color) {
	}

	@Override
	public void resultMatchingSuccess() {
	}

	@Override
	public void resultMatchingFail() {
		pinCode = "";
		updatePinState();
	}

	@Override
	public void viewDrawClear() {
		pinCode = "";
		updatePinState();
	}

	@Override
	public void clear() {
	}
}
