package com.sytetro.trac;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.surgesails.trac";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "1.1.11";
    public static final boolean IS_STAGE = false;
    public static final boolean CONTINUOUS_TRACKING = true;
    public static final String DEFAULT_SERVER = "https://tracking.example";
}
