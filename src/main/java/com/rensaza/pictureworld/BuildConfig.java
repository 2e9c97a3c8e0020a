package com.rensaza.pictureworld;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.rensaza.pictureworld";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.2.2";
}
