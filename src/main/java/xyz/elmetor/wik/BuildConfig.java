package xyz.elmetor.wik;

/**
 * Configuración en tiempo de compilación de la APK.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.elmetor.wik";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 183;
  public static final String VERSION_NAME = "1.1.0";
  public static final boolean STORE = false;
  public static final String ACCOUNT_HUB_ORIGIN = "https://accounts.example";
}
