package com.solvavex.solitaire;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvavex.solitaire";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 272;
  public static final String VERSION_NAME = "02.04.05.07";
  // Fields from default config.
  public static final String APP_STORE = "GooglePlay";
}
