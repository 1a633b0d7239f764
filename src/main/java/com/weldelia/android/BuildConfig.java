package com.weldelia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldelia.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.2";
  public static final int VERSION_CODE = 5;
  public static final String ACCOUNT_BASE_URL = "https://account.example";
  public static final String COMMERCE_BASE_URL = "https://commerce.example";
}
