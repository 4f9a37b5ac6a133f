package com.mobile.mobile_app_for_flutter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.meiqia.client";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 275;
  public static final String VERSION_NAME = "4.4.0";
}
