/*
 * Turns theme preference changes into extended events. After activeUpdatePreference() has been
 * called, each resume scans the theme store again, and every new or changed key is sent as an
 * event named by that key, with the value as a single string argument.
 */
package com.ralbetro.copier_lib.core;

import com.ralbetro.mmi.ThemeReflectBase;

public class ThemeReflectExpand extends ThemeReflectBase{

	private DataObserver dataObserver = null;

	@Override
	protected void onCreate() {
		
	}

	@Override
	protected void onPause() {
		
	}

	@Override
	protected void onResume() {
		checkUpdatePreference();
	}

	@Override
	protected void onDestroy() {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Object data) {
		
	}

	@Override
	protected int onCommand(String[] args) {
		return 0;
	}

	protected void activeUpdatePreference() {
		if( dataObserver == null ){
			dataObserver = new DataObserver(
				new DataObserver.OnNotifyListener() {
					
					@Override
					public void onNotify(Object key, Object value) {
						String event = ((String)key);
						String[] arg = { "" };
						
						// Strings pass through unchanged and booleans become "1" or "0"; any other
						// value is cast to Integer.
						if( value instanceof String )
							arg[0] = ((String)value);
						else if( value instanceof Boolean )
							arg[0] = ((Boolean)value).booleanValue() ? "1" : "0";
						else
							arg[0] = Integer.toString((Integer)value);
						
						sendExtendedEvents(event, arg);
					}
				}
			);
			// The snapshot is still empty at this point, so this first check sends an event for
			// every stored entry.
			checkUpdatePreference();
		}
	}
	
	private void checkUpdatePreference() {
		if( dataObserver != null && mThemeContext != null )
			dataObserver.update(DataManager.getThemeSharedPreferences(mThemeContext));
	}
}
