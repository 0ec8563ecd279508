package org.ixledor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.ixledor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.6";
  public static final String API_URL = "https://api.vendor.example";
  public static final boolean LICENCE_BYPASS = false;
  public static final String LICENCE_PUBLIC_KEY = "MCowBQYDK2VwAyEAZ35WdJ11LKbw8ULS0Qfr8AVx+jh414hlWcFAa/qwVls=";
  public static final String RELEASE_CHANNEL = "stable";
}
