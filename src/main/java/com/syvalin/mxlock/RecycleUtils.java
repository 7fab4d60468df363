package com.syvalin.mxlock;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases the drawables held by a view tree so their bitmaps can be collected.
 */
public class RecycleUtils {

	/**
	 * Walks the tree under root: clears each view's background and each ImageView's image, and
	 * detaches the drawables' callbacks so they no longer hold the views. Children are removed
	 * from their groups, except from AdapterViews, which do not support removeAllViews. The
	 * bitmaps themselves are not recycled, as drawables from resources may be shared.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null)
			return;

		Drawable background = root.getBackground();
		if (background != null) {
			// The callback is dropped because a drawable keeps a reference to the view it draws
			// in.
			background.setCallback(null);
			root.setBackgroundDrawable(null);
		}

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Children are only removed after all of them are visited, so the index stays valid
			// throughout the loop.
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}

		// An ImageView is never a ViewGroup, so at most one of these two branches runs for a view.
		if (root instanceof ImageView) {
			Drawable image = ((ImageView) root).getDrawable();
			if (image != null) {
				image.setCallback(null);
			}
			((ImageView) root).setImageDrawable(null);
		}
	}
}
