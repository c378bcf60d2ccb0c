package com.tordalia.mptool;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
