/*
 * Wraps android.util.Log behind one static switch shared by all callers. While it is on, which is
 * the default, each method passes its tag and message straight to the matching Log level. When it
 * is off, the message is dropped.
 */
package com.zalvedor.costperlib.utils;

import android.util.Log;

public class Logger {

    private static boolean mEnabled = true;

    public static void enableDebugMode(boolean enable) {
        // Takes effect for every later call from any class.
        mEnabled = enable;
    }

    public static void e(String TAG, String message) {
        if (mEnabled) {
            Log.e(TAG, message);
        }
    }

    public static void d(String TAG, String message) {
        if (mEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void i(String TAG, String message) {
        if (mEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void v(String TAG, String message) {
        if (mEnabled) {
            Log.v(TAG, message);
        }
    }

    public static void w(String TAG, String message) {
        if (mEnabled) {
            Log.w(TAG, message);
        }
    }
}
