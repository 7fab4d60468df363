package com.ralbetro.copier_lib.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations; each argument is the duration in milliseconds.
 */
public class AnimationHelper {

	/**
	 * Fades a view in, from transparent to opaque.
	 */
	public static Animation inAlpha(int duration) {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * Fades a view out, from opaque to transparent.
	 */
	public static Animation outAlpha(int duration) {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * Slides a view in from the left edge of its parent to its own place.
	 */
	public static Animation inFromLeftAnimation(int duration) {
		// Offsets are fractions of the parent's size, so -1.0f starts the view one full parent
		// width to the left. The Y values stay 0, so the view moves only sideways.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * Slides a view from its own place out past the left edge of its parent.
	 */
	public static Animation outToLeftAnimation(int duration) {
		// This ends one parent width to the left, so the view leaves the parent entirely. Nothing
		// here sets fillAfter, so the view shows in place again when the animation ends unless the
		// caller hides it.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(duration);
		return animation;
	}
}
