package com.telvano.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
