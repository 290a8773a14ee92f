package com.cyrebex;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.cyrebex";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 1007;

    public static final String VERSION_NAME = "2.6.5";

    public static final String FIREBASE_DEFAULT_CHANNEL = "OutSmart_Default_Channel";

    public static final String TESTO_300_URL = "http://192.168.43.1:55000/data";
    public static final String TESTO_320_330_LX_URL = "http://127.0.0.1:55000/data";
    public static final String TESTO_330i_LX_URL = "http://127.0.0.1:53757/data";
}
