package com.galridex.learn.reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ziaias.courses";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ziaias";
  public static final int VERSION_CODE = 272;
  public static final String VERSION_NAME = "2.5.6";
  public static final String URL_ROOT = "https://learn.example/readerapi/";
  public static final String IP_ROOT = "https://203.0.113.10/readerapi/";
  public static final boolean SP_DEBUG = false;
  public static final String PREF = "ziaias";
  public static final String ALIAS = "ziaias";
}
