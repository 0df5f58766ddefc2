package com.caldefen.android.vtap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean isNegativeAck = false;
  public static final String APPLICATION_ID = "com.caldefen.android.vtap";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "positiveAck";
  public static final String GIT_HASH = "abf93b63";
  public static final String BUILD_TIME = "April 04 2022 at 11:46:04";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "4.9.0";
}
