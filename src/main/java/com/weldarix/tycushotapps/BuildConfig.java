package com.weldarix.tycushotapps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
