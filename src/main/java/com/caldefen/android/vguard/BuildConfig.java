package com.caldefen.android.vguard;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.caldefen.android.vguard";
    public static final String BUILD_TYPE = "debug";
    public static final String BUILD_TIME = "Apr-25-2022 at 04:31:29";
    public static final String GIT_HASH = "721d44a";
    public static final String VERSION_NAME = "4.9.1(721d44a)";
}
