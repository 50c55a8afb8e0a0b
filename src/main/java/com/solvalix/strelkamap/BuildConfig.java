package com.solvalix.strelkamap;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
