/*
 * Groups compile-time feature switches and shared string constants that other classes read; the
 * class has no behavior of its own.
 */
package com.ralbetro.tialock;

public class TiaLockDefine {
	public static final boolean SHOW_FPS = false;
	public static final boolean TRANSPARENCY = true;
	public static final boolean FOREGROUND = true;
	public static final boolean SYNCHSERVICE = true;	
	public static final String ENABLE_LOCKMENU = "enable_lockmenu";
	public static final String ENABLE_FOREGOUND = "enable_foregound";	
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	
}
