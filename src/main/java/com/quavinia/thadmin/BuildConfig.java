package com.quavinia.thadmin;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quavinia.thadmin";
    public static final String BUILD_TYPE = "release";

    public static final int    VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.3.6";

    public static final String SERVER_ORIGIN = System.getProperty("th.server", "https://server.example");
    public static final String PREFIX        = "/th";
    public static final String SOCKET_PATH   = "/th/socket.io";
}
