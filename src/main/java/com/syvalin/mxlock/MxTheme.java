/*
 * Shows no UI: it finishes at once and, when there is a launching intent, returns it with
 * RESULT_OK.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MxTheme extends Activity {

	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		Intent getIntent = getIntent();
		if (getIntent != null)
		{
			setResult(RESULT_OK, getIntent);
		}
		finish();
	}

}
