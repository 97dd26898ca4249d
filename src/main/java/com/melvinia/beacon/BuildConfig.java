package com.melvinia.beacon;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.melvinia.beacon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.1.2";
  public static final String LIBRARY_PACKAGE_NAME = "com.melvinia.beacon";
  public static final String BASE_API_CLOUD_FRONT_URL = System.getProperty("beacon.BASE_API_CLOUD_FRONT_URL", "https://d3hb14vkzrxvla.cloudfront.net/v1/");
  public static final String BASE_API_URL = System.getProperty("beacon.BASE_API_URL", "https://beaconapi.melvinia.net/v1/");
}
