package zk.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zk.android";
  public static final String BUILD_TYPE = "release_h";
  public static final String FLAVOR = "hami";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
