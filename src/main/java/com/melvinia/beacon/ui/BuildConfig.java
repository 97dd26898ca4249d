package com.melvinia.beacon.ui;

public final class BuildConfig {
    @Deprecated
    public static final String APPLICATION_ID = "com.melvinia.beacon.ui";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final String BASE_API_URL = "https://api.example/v1/";
    public static final String BASE_CHAT_API_URL = "https://chat.example/";
    public static final String PUSHER_APP_KEY = "YOUR_PUSHER_APP_KEY";
    public static final String PUSHER_APP_CLUSTER = "example-cluster";
    public static final String PUSHER_HOST = System.getProperty("beacon.PUSHER_HOST", "");
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "2.1.2";
    public static final String LIBRARY_PACKAGE_NAME = "com.melvinia.beacon.ui";
}
