/*
 * Logging helpers. The v, d, i and w helpers write straight to android.util.Log whatever the DEBUG
 * setting. Every e overload ends in the empty e(String) or e(String, String), so error-level calls
 * write nothing at all.
 */
package com.syvalin.mxlock;

import java.util.Arrays;

public class tLog {
    public static final String LOG_TAG = "TiaLock";
    public static final boolean DEBUG = true;

    public static void v(String tag, String message)
    {
        android.util.Log.v(tag, message);
    }

    public static void d(String tag, String message)
    {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message)
    {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message)
    {
        android.util.Log.w(tag, message);
    }

    /**
     * The array is joined with Arrays.toString and passed on to the empty two-argument e.
     */
    public static void e(String tag, String[] message)
    {
        if( DEBUG )
            e(tag, Arrays.toString(message));
    }

    /**
     * Passes the text "CALL" to the empty single-argument e.
     */
    public static void e()
    {
        if(DEBUG)
            e("CALL");
    }
    public static void e(String[] message)
    {
        if(DEBUG)
            e(Arrays.toString(message));
    }
    
    // Error output is a no-op.
    public static void e(String message)
    {
    }
    
    public static void e(String tag, String message)
    {
    }
    
}
