package com.elvozo.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elvozo.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 601;
    public static final String VERSION_NAME = "1.14.421";
    public static final String DEFAULT_SERVER_URL = "https://203.0.113.10/app/";
    public static final String EMULATOR_SERVER_URL = "https://203.0.113.10/app/";
    public static final String WECHAT_MOBILE_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String QQ_MOBILE_APP_ID = "YOUR_QQ_APP_ID";
    public static final boolean SOCIAL_LOGIN_ENABLED = false;
    public static final String OPPO_PUSH_APP_KEY = "";
    public static final String OPPO_PUSH_APP_SECRET = "";
}
