/*
 * Activity that finishes as soon as it is created and shows nothing.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.os.Bundle;

public class FakeHome extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
