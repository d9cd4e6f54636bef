package velrovo.huiyixiangce;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
