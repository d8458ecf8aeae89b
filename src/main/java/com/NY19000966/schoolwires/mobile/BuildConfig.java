package com.NY19000966.schoolwires.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.NY19000966.schoolwires.mobile";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 2000003;
  // Field from default config.
  public static final String VERSION_NAME = "5.6.27000";
}
