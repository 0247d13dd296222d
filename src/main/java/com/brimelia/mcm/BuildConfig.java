package com.brimelia.mcm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
