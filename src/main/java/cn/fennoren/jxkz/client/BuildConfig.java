package cn.fennoren.jxkz.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.fennoren.jxkz.client";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 868;
  public static final String VERSION_NAME = "2.0.868";
  public static final String DEFAULT_SERVER_URL = "https://server.example";
  public static final String DEBUG_LOGIN_USER = "";
  public static final String DEBUG_LOGIN_PASSWORD = "";
}
