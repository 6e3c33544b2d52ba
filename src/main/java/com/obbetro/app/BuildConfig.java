package com.obbetro.app;

/**
 * Build and flavor flags.
 */
public final class BuildConfig {
  public static final boolean PLAY = false;

  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final String FLAVOR_NAME = "sideload";
  public static final String APPLICATION_ID = "com.obbetro.app";
  public static final int VERSION_CODE = 20069;
  public static final String VERSION_NAME = "2.0.69";
  public static final String BASE = "https://app.example";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";

  public static final String UPDATE_FLAVOR = "sideload";
}
