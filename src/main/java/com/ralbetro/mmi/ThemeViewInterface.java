/*
 * Lifecycle callbacks and view accessor, implemented by ThemeViewBase and forwarded reflectively
 * by ThemeViewConnector.
 */
package com.ralbetro.mmi;

import android.view.View;

public interface ThemeViewInterface {
	View getView();
	
	void onCreate();
	
	void onResume();
	
	void onPause();
	
	void onDestroy();
}
