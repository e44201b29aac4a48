package com.cyvirel.aipindou;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyvirel.aipindou";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.3.1";
    public static final String ARK_API_KEY = "YOUR_ARK_API_KEY";
    public static final String AUTH_BASE_URL = "https://auth.example";
}
