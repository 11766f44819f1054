package com.telvator.bfglib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.telvator.bfglib";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "8.5.0";
  public static final String GIT_HASH = "98f6440";
}
