package com.belronor.wallstreetenglish.nsechina.prodchina;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belronor.wallstreetenglish.nsechina.prodchina";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodWorld";
  public static final int VERSION_CODE = 60200;
  public static final String VERSION_NAME = "6.2.0";
  public static final String S_API_KEY = "YOUR_API_KEY";
  public static final String S_APP_ID = "YOUR_APP_ID";
}
