/*
 * Converts density-independent pixels to whole pixels for this display.
 */
package com.zalvedor.costperlib.utils;

import android.content.Context;

public class DisplayUtil {
	
    public static int dipToPixel(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values: 15dp at density 1.5 gives 23.
        return (int) ((dip * scale) + 0.5f);
    }
}
