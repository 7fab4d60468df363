package com.syvalin.mxlock;

/**
 * Full-screen black placeholder started by the lock service for full-screen themes: it opens the
 * lock screen and finishes at once.
 */
public class BlackScreenFull extends BlackScreen {

	@Override
	protected int getBlackTheme() {
		// This theme also hides the status bar, so the placeholder covers the whole screen.
		return android.R.style.Theme_Black_NoTitleBar_Fullscreen;
	}
}
