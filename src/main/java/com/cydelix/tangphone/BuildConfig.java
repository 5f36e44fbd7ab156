package com.cydelix.tangphone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
