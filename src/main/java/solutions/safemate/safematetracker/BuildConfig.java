package solutions.safemate.safematetracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "solutions.safemate.safematetracker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.0.1";
  public static final String BASE_URL = "http://cloud.tracking-host.example/trackerservice/";
  public static final String ELS = "cloud.tracking-host.example";
  public static final int MAXERRORLOGS = 10;
  public static final String SAFEMATE = "your-project-id";
  public static final String SAFEMATEAPP = "your-project-id.appspot.com";
  public static final long DELETELOGSINTERVAL = 14L;
  public static final long STORELOGINTERVAL = 10L;
}
