package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Black placeholder started by the lock service: it opens the lock screen and finishes at once.
 */
public class BlackScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, which is when the window takes its style.
		setTheme(getBlackTheme());
		// This call, together with the one after finish, keeps both the opening and the closing of
		// this screen from animating.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);

		Intent lockscreen = new Intent(this, MxLockScreenLockActivity.class);
		lockscreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(lockscreen);
		// Finishing at once keeps this placeholder out of the back stack behind the lock screen.
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Subclasses override this to pick a different black theme.
	 */
	protected int getBlackTheme() {
		return android.R.style.Theme_Black_NoTitleBar;
	}
}
