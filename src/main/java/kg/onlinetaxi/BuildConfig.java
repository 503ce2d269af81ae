package kg.onlinetaxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kg.onlinetaxi.vsetaxinew";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vsetaxinew";
  public static final int VERSION_CODE = 132;
  public static final String VERSION_NAME = "4.6.132";
}
