package com.syvalin.mxlock;

interface IsActive {
    boolean Exists();
}
