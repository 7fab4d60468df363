package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Full-screen black placeholder started by the lock service for full-screen themes: it opens the
 * lock screen and finishes at once.
 */
public class BlackScreenFull extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent lockscreen = new Intent(this, MxLockScreenLockActivity.class);
		lockscreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(lockscreen);
		finish();
		overridePendingTransition(0, 0);
	}
}
