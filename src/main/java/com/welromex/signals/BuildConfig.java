package com.welromex.signals;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welromex.signals";
  public static final String BUILD_TYPE = "release";
  // The JVM property api.url points a build at another server, such as the stand-in in stubs/.
  public static final String API_URL = System.getProperty("api.url", "https://api.service.example");
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
