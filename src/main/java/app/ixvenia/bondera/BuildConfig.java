package app.ixvenia.bondera;

/**
 * Automatic class, do not modify!
 * This class provides constants of the module build information that was configured in the gradle build system
 */
@SuppressWarnings("all")
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "app.ixvenia.bondera";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.0";
}
