package cloud.zendenor.family;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cloud.zendenor.family";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final String FAMILY_AUTH_PASSWORD = "YOUR_FAMILY_AUTH_PASSWORD";
  public static final String FAMILY_AUTH_USER = "familyuser";
}
