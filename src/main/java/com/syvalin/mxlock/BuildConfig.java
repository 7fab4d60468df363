package com.syvalin.mxlock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
