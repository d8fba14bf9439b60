package com.mirinex.proxycontrols;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
