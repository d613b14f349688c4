package com.cyvoria.eReader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldevan.eReader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hami";
  public static final int VERSION_CODE = 6210;
  public static final String VERSION_NAME = "6.2.1.202609111059";
  public static final String STORE_TYPE = "google";
}
