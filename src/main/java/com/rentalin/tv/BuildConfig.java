package com.rentalin.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.rentalin.tv";
  public static final String BUILD_TYPE = "release";
  public static final String PHANTOM_API_BASE_URL = "https://api.app.example/api";
  public static final String PHANTOM_BETA_UPDATE_MANIFEST_URL = "";
  public static final boolean SELF_UPDATE_APK = true;
  public static final String PHANTOM_UPDATE_MANIFEST_URL = "https://api.github.com/repos/example-org/example-app/releases/latest";
  // Fields from default config.
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.4.6";
}
