/*
 * Runs the lock-code screen in one of two roles, chosen by the "custom_lock_intent" extra. In the
 * "choose_custom_lock" role it enrols a new pattern or PIN: the code is entered twice, must be at
 * least 4 characters and both entries must match, and then it is stored through MxLockManager
 * before an EmailDialog is shown. In the other role it checks one entry against the stored value
 * and finishes with RESULT_OK on a match. The single field stauts drives the whole flow:
 * security-view callbacks and button clicks move it, and setTitle redraws the title, button labels
 * and OK state for the current mode. Some of those redraws also move a short-lived step back to
 * its waiting step.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralbetro.tialock.util.DisplayHelper;

public class TeemoSecuritySetting extends Activity {
	/**
	 * Intent extra key whose value is compared with MxLockManager's pattern and PIN constants; any
	 * other value, or a missing extra (which reads as 0), creates no security view.
	 */
	public static final String SECURITY_MODE = "SECURITY_MODE";
	private BaseSecurityView mSecurityView = null;
	private String PASS = null;
	private int MODE = 0;
	private boolean isChooseMode = false;

	private Button btn_ok, btn_cancel;

	/**
	 * Current step of the two-entry flow, shared by the button handlers, the listener callbacks
	 * and the setTitle* methods.
	 */
	private STEP stauts = STEP.FIRST_WAIT;

	private enum STEP {
		NULL,
		FIRST_WAIT,
		FIRST_ING,
		FIRST_FAIL,
		FIRST_SUCCESS,
		SECOND_WAIT,
		SECOND_ING,
		SECOND_FAIL,
		SECOND_NOTMATCH,
		SECOND_SUCCESS
	}

	/**
	 * Serves both buttons: any view id other than apply_btn is handled as cancel.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.apply_btn) {
				// apply
				onApply();
			} else {
				// cancel
				onCancel();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.teemo_security);

		LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.parentLayout);
		backgroundLayout.setBackgroundDrawable(new BitmapDrawable(DisplayHelper.getBackgroundImage(this)));

		MODE = this.getIntent().getIntExtra(SECURITY_MODE, 0);

		if (MODE == MxLockManager.CUSTOM_SECURITY_PATTERN) {
			mSecurityView = new TeemoBasePatternView(this);
		} else if (MODE == MxLockManager.CUSTOM_SECURITY_PINCODE) {
			mSecurityView = new TeemoBasePINCodeView(this);
		}

		// The view is attached and listened to only when MODE matched one of the two known
		// constants.
		if (mSecurityView != null) {
			LinearLayout security_layout = (LinearLayout) findViewById(R.id.security);
			security_layout.addView(mSecurityView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mSecurityView.setOnSecurityListener(mResultListener);
		}

		btn_ok = (Button) findViewById(R.id.apply_btn);
		btn_ok.setOnClickListener(btnClickListener);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(btnClickListener);

		stauts = STEP.FIRST_WAIT;
		// True means Cancel closes the screen; only setBtnTextPattern sets it false, which turns
		// Cancel into a retry.
		cancelType = true;

		// In the checking role the OK button is hidden, because checkPassword finishes the
		// activity as soon as the entry matches.
		if (this.getIntent().getStringExtra("custom_lock_intent").equals("choose_custom_lock")) {
			isChooseMode = true;
		} else {
			isChooseMode = false;
			btn_ok.setVisibility(View.INVISIBLE);
		}

		// Paints the FIRST_WAIT title and buttons before any input arrives.
		setTitle();
	}

	/**
	 * Acts only in the two success steps. From FIRST_SUCCESS it starts the second entry, and from
	 * SECOND_SUCCESS it saves the enable flag, MODE and INPUT. In every other step it does
	 * nothing.
	 */
	private void onApply() {
		if (stauts == STEP.FIRST_SUCCESS) {
			stauts = STEP.SECOND_WAIT;
			this.setTitle();
		} else if (stauts == STEP.SECOND_SUCCESS) {
			MxLockManager.setCustomSecurityEnable(this, true);
			MxLockManager.setCustomSecurityStatus(this, MODE);
			MxLockManager.setCustomSecurityStringValue(this, INPUT);

			// The activity returns RESULT_OK only once the dialog is dismissed; because the dialog
			// can't be cancelled, it has to be closed through its own controls.
			EmailDialog dialog = new EmailDialog(this);
			dialog.setCancelable(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					setResult(RESULT_OK);
					finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Closes the screen in the checking role or whenever cancelType is true. Otherwise, which is
	 * pattern mode after a first success, it clears the drawing and restarts the first entry.
	 */
	private void onCancel() {
		if (cancelType || !isChooseMode) {
			this.setResult(RESULT_CANCELED);
			this.finish();
		} else {
			mSecurityView.viewDrawClear();
			stauts = STEP.FIRST_WAIT;
			this.setTitle();
		}
	}

	/**
	 * First valid entry of the enrolment; the second entry is compared with it and it is the value
	 * saved on apply.
	 */
	private String INPUT = null;

	/**
	 * Results are acted on only in a WAIT step, which is where setTitle leaves stauts after any
	 * ING or failure step. For example, "123" in FIRST_WAIT becomes FIRST_FAIL, and setTitle then
	 * shows the fail message and resets the step to FIRST_WAIT.
	 */
	private void checkPassword(String pass) {
		if (isChooseMode) {
			if (pass.length() < 4) {
				if (stauts == STEP.FIRST_WAIT) {
					stauts = STEP.FIRST_FAIL;
				} else if (stauts == STEP.SECOND_WAIT) {
					stauts = STEP.SECOND_FAIL;
				}
				this.setTitle();
			} else {
				if (stauts == STEP.FIRST_WAIT) {
					stauts = STEP.FIRST_SUCCESS;
					INPUT = pass;
				} else if (stauts == STEP.SECOND_WAIT) {
					if (INPUT.equals(pass)) {
						stauts = STEP.SECOND_SUCCESS;
					} else {
						stauts = STEP.SECOND_NOTMATCH;
					}
				}
				this.setTitle();
			}
		} else {
			// Checking role: compares the entry with the value stored by a previous enrolment.
			if (MxLockManager.getCustomSecurityStringValue(this).equals(pass)) {
				this.setResult(RESULT_OK);
				this.finish();
			} else {
				// A wrong entry reuses SECOND_NOTMATCH to show the mismatch message; the title
				// method then moves the step to SECOND_WAIT.
				stauts = STEP.SECOND_NOTMATCH;
				this.setTitle();
			}
		}
	}

	private boolean cancelType = true;

	/**
	 * For PINs, the first stage shows Continue and every later step shows OK; the Cancel label
	 * never changes.
	 */
	private void setBtnTextPin() {
		switch (stauts) {
			case FIRST_WAIT:
			case FIRST_ING:
			case FIRST_FAIL:
			case FIRST_SUCCESS: {
				btn_ok.setText(R.string.btn_continue);
				break;
			}

			case SECOND_WAIT:
			default: {
				btn_ok.setText(android.R.string.ok);
				break;
			}
		}
	}

	/**
	 * For patterns, Cancel reads Retry only at FIRST_SUCCESS, with cancelType set to false so that
	 * onCancel restarts instead of closing.
	 */
	private void setBtnTextPattern() {
		switch (stauts) {
			case FIRST_WAIT:
			case FIRST_ING:
			case FIRST_FAIL: {
				cancelType = true;
				btn_ok.setText(android.R.string.ok);
				btn_cancel.setText(android.R.string.cancel);
				break;
			}

			case FIRST_SUCCESS: {
				cancelType = false;
				btn_ok.setText(R.string.btn_continue);
				btn_cancel.setText(R.string.btn_retry);
				break;
			}

			case SECOND_WAIT:
			default: {
				cancelType = true;
				btn_ok.setText(android.R.string.ok);
				btn_cancel.setText(android.R.string.cancel);
				break;
			}
		}
	}

	/**
	 * Applies the title and then the button labels for the active mode; no mode match leaves the
	 * screen unchanged.
	 */
	private void setTitle() {
		if (MODE == MxLockManager.CUSTOM_SECURITY_PATTERN) {
			setTitlePattern();
			setBtnTextPattern();
		} else if (MODE == MxLockManager.CUSTOM_SECURITY_PINCODE) {
			setTitlePin();
			setBtnTextPin();
		}
	}

	/**
	 * Disabled OK is dimmed to 0.3 alpha as well as made unclickable.
	 */
	private void setOkEnabled(boolean enable) {
		btn_ok.setEnabled(enable);

		if (enable) {
			DisplayHelper.setAlpha(btn_ok, 1.0f);
		} else {
			DisplayHelper.setAlpha(btn_ok, 0.3f);
		}
	}

	/**
	 * The ING, FAIL and NOTMATCH steps only show their message and then fall back to the matching
	 * WAIT step, so the next result counts as a new attempt. In the success steps touch is
	 * switched off, so the drawing stays in place until OK or Cancel.
	 */
	private void setTitlePattern() {
		switch (stauts) {
			case FIRST_WAIT: {
				mSecurityView.setTitle(R.string.input_pattern_first_wait);
				setOkEnabled(false);
				mSecurityView.viewDrawClear();
				mSecurityView.setTouchEnable(true);
				break;
			}

			case FIRST_ING: {
				// Returns to FIRST_WAIT but keeps the in-progress title shown while drawing.
				stauts = STEP.FIRST_WAIT;
				mSecurityView.setTitle(R.string.input_pattern_ing);
				setOkEnabled(false);
				break;
			}

			case FIRST_FAIL: {
				mSecurityView.setTitle(R.string.input_pattern_fail);
				stauts = STEP.FIRST_WAIT;
				mSecurityView.viewDrawClear();
				break;
			}

			case FIRST_SUCCESS: {
				mSecurityView.setTitle(R.string.input_pattern_first_success);
				mSecurityView.setTouchEnable(false);
				setOkEnabled(true);
				break;
			}

			case SECOND_WAIT: {
				mSecurityView.setTitle(R.string.input_pattern_second_waitl);
				setOkEnabled(false);
				mSecurityView.setTouchEnable(true);
				mSecurityView.viewDrawClear();
				break;
			}

			// Keeps the title already shown and only returns to the waiting step.
			case SECOND_ING: {
				stauts = STEP.SECOND_WAIT;
				break;
			}

			case SECOND_FAIL: {
				mSecurityView.setTitle(R.string.input_pattern_fail);
				stauts = STEP.SECOND_WAIT;
				mSecurityView.viewDrawClear();
				break;
			}

			case SECOND_NOTMATCH: {
				mSecurityView.setTitle(R.string.input_pattern_second_notmatach);
				stauts = STEP.SECOND_WAIT;
				mSecurityView.resultMatchingFail();
				break;
			}

			case SECOND_SUCCESS: {
				mSecurityView.resultMatchingSuccess();
				mSecurityView.setTitle(R.string.input_pattern_second_success);
				setOkEnabled(true);
				mSecurityView.setTouchEnable(false);
				break;
			}
		}
	}

	/**
	 * PIN variant of the same step handling; it never changes the view's touch state.
	 */
	private void setTitlePin() {
		switch (stauts) {
			case FIRST_WAIT: {
				mSecurityView.setTitle(R.string.input_pin_first_wait);
				setOkEnabled(false);
				mSecurityView.viewDrawClear();
				break;
			}

			case FIRST_ING: {
				stauts = STEP.FIRST_WAIT;
				mSecurityView.setTitle(R.string.input_pin_first_ing);
				setOkEnabled(false);
				break;
			}

			case FIRST_SUCCESS: {
				mSecurityView.setTitle(R.string.input_pin_first_success);
				setOkEnabled(true);
				break;
			}

			case SECOND_WAIT: {
				mSecurityView.setTitle(R.string.input_pin_second_wait);
				setOkEnabled(false);
				mSecurityView.viewDrawClear();
				break;
			}

			case SECOND_ING: {
				stauts = STEP.SECOND_WAIT;
				setOkEnabled(false);
				break;
			}

			case SECOND_NOTMATCH: {
				mSecurityView.setTitle(R.string.input_pin_second_notmatach);
				stauts = STEP.SECOND_WAIT;
				mSecurityView.viewDrawClear();
				break;
			}

			case SECOND_SUCCESS: {
				mSecurityView.setTitle(R.string.input_pin_second_success);
				setOkEnabled(true);
				break;
			}
		}
	}

	/**
	 * onStart marks drawing in progress for patterns only. onChange also pulls a success step back
	 * to ING, so editing after success disables OK. For example, FIRST_SUCCESS becomes FIRST_ING
	 * and then FIRST_WAIT, and the next valid entry replaces INPUT.
	 */
	private BaseSecurityView.onSecurityListener mResultListener = new BaseSecurityView.onSecurityListener() {
		public void onResult(View v, String result) {
			checkPassword(result);
		}

		public void onStart() {
			if (MODE == MxLockManager.CUSTOM_SECURITY_PATTERN) {
				if (stauts == STEP.FIRST_WAIT) {
					stauts = STEP.FIRST_ING;
				} else if (stauts == STEP.SECOND_WAIT) {
					stauts = STEP.SECOND_ING;
				}
			}
			TeemoSecuritySetting.this.setTitle();
		}

		public void onChange() {
			if (stauts == STEP.FIRST_WAIT || stauts == STEP.FIRST_SUCCESS) {
				stauts = STEP.FIRST_ING;
			} else if (stauts == STEP.SECOND_WAIT || stauts == STEP.SECOND_SUCCESS) {
				stauts = STEP.SECOND_ING;
			}
			TeemoSecuritySetting.this.setTitle();
		}

		// Clears the drawing and restarts the current stage: any first-stage step goes to
		// FIRST_WAIT and every other step goes to SECOND_WAIT.
		public void onClose() {
			mSecurityView.viewDrawClear();
			switch (stauts) {
				case FIRST_WAIT:
				case FIRST_ING:
				case FIRST_FAIL:
				case FIRST_SUCCESS: {
					stauts = STEP.FIRST_WAIT;
					break;
				}

				default: {
					stauts = STEP.SECOND_WAIT;
					break;
				}
			}
			TeemoSecuritySetting.this.setTitle();
		}
	};
}
