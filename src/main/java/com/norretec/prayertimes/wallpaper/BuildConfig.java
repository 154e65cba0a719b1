package com.norretec.prayertimes.wallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
