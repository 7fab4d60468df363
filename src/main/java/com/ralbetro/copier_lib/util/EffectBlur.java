package com.ralbetro.copier_lib.util;

import android.graphics.Bitmap;

/**
 * Bitmap blur.
 */
public class EffectBlur {

	/**
	 * Returns a blurred, mutable ARGB_8888 copy of src; src itself is left unchanged. Two rounds of
	 * horizontal and vertical box blur with the given radius (in pixels) are applied, which weights
	 * near pixels more than far ones. A radius below 1 returns a plain copy.
	 */
	public static Bitmap fastblur(Bitmap src, int radius) {
		// The copy is made first, so src is never written. A radius below 1 returns this copy
		// unchanged.
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Rows blur from pix into tmp and columns blur from tmp back into pix. Each round
		// therefore ends in pix, which setPixels reads.
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);

		for (int round = 0; round < 2; round++) {
			boxBlur(pix, tmp, w, h, radius, 1, w);	// rows
			boxBlur(tmp, pix, h, w, radius, w, 1);	// columns
		}

		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Box-blurs each line of in into out. A line has len pixels, step apart; lines start lineStep
	 * apart. Pixels past either end of a line repeat the end pixel.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
		// This is the window width. Radius 2 gives 5 pixels, each weighted 1/5, and integer
		// division rounds each channel down.
		int div = r * 2 + 1;
		int last = len - 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				// Clamping the index repeats the end pixel. With r = 2, the first window is p0,
				// p0, p0, p1, p2.
				int p = in[base + Math.min(Math.max(i, 0), last) * step];
				// Alpha uses >>> so it stays unsigned 0 to 255; the other channels are masked with
				// 0xff.
				sa += (p >>> 24);
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);

				// The window slides by dropping the pixel that leaves and adding the one that
				// enters. Each pixel then costs the same whatever r is.
				int pOut = in[base + Math.max(i - r, 0) * step];
				int pIn = in[base + Math.min(i + r + 1, last) * step];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
