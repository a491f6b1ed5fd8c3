package nl.solleria.jimbo.routes.routeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.solleria.jimbo.crossbill.wadden";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "crossbill_wadden";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "1.5.5";
}
