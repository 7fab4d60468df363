package com.syvalin.mxlock;

import android.app.Activity;
import android.os.Bundle;

import com.ralbetro.tialock.util.Utilities;

/**
 * Sends the user to this app's market page to update it, then finishes.
 */
public class MxLockUpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.goMarketTiaLock(this);
		// The activity finishes right after opening the market, so Back does not return to an
		// empty screen.
		finish();
	}
}
