package com.galtebex.lectopa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galtebex.lectopa";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final String BT_SPP_UUID = "87a8e234-3c1f-4d8a-9c5e-1234567890ab";
  public static final String LANDING_URL = "https://landing.vendor.example";
  public static final String LICENSE_SERVER_URL = "https://api.vendor.example";
  public static final String MDNS_SERVICE_TYPE = "_lectopa._tcp.";
  public static final int WS_PORT = 28734;
  public static final String VERSION_JSON_URL = "https://api.vendor.example/version.json";
}
