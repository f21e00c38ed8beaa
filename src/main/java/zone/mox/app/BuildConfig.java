package zone.mox.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zone.mox.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26102718;
  public static final String VERSION_NAME = "1.0";
  public static final String WEB_REV = "a33a6f202da7";
  public static final long WEB_TS = 1793113716L;
}
