package in_s.plyask.tca;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in_s.plyask.tca.customer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 2000001;
  public static final String VERSION_NAME = "8fe0f04c-c";
  public static final String CURRENT_BRANCH = "dev";
}
