/*
 * Plain mutable holder of three strings, empty by default, and an icon.
 */
package com.syvalin.mxlock;

import android.graphics.drawable.Drawable;

class PInfo {
    public String appname = "";
    public String pname = "";
    public String cname = "";
    public Drawable icon;
}
