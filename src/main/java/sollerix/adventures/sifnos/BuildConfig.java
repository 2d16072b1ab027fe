package sollerix.adventures.sifnos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "geoworks.adventures.sifnos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "3.0";
  public static final String ApplicationProvider = "geoworks";
  public static final String ApplicationType = "adventures";
  public static final String ApplicationTag = "sifnos";
  public static final int ApplicationUniqueId = 27;
}
