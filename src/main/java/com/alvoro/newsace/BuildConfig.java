package com.alvoro.newsace;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
