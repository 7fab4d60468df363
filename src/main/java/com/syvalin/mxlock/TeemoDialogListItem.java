/*
 * Holds one list row's title and icon plus up to three strings.
 */
package com.syvalin.mxlock;

import android.graphics.drawable.Drawable;

class TeemoDialogListItem {

	public String title = "";
	public Drawable icon = null;
	public String[] data = new String[3];
}
