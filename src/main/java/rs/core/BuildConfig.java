package rs.core;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "rs.core";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.19";
    public static final int VERSION_CODE = Integer.parseInt("319");
}
