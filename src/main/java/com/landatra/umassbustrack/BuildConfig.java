package com.landatra.umassbustrack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String PACKAGE_NAME = "com.landatra.umassbustrack";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.8";
  public static final String FLAVOR = "";
}
