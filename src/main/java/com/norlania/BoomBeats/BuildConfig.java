package com.norlania.BoomBeats;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
