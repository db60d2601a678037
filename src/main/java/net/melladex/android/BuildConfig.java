package net.melladex.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.melladex.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cL3";
  public static final String FLAVOR_product = "c";
  public static final String FLAVOR_layer = "l3";
  public static final int VERSION_CODE = 2004005;
  public static final String VERSION_NAME = "2.4.5+e009020-c-l3";
  public static final boolean ALL_FILES = true;
  public static final boolean SESSIONS = true;
  public static final String STUN_URL = "stun:vendor.example:3478";
  public static final String HOME_URL = "https://vendor.example";
  public static final String SERVER_URL = "https://vendor.example";
}
