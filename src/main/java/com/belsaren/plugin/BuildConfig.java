package com.belsaren.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belsaren.plugin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "civ";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.9.1 [5.8.0]";
  public static final String BUILD_TIMESTAMP = "2026-10-06 05:20 UTC";
}
