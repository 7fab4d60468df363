/*
 * An activity that only shows the lock screen layout when it is created.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.os.Bundle;

public class TiaThemeSettings_sub extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.lockscreen);
	}

}
