package stream.brt.engine;

/**
 * Автоматически сгенерированный класс с константами полей сборки.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "stream.brt.engine";
  public static final String BUILD_TYPE = "release";

}
