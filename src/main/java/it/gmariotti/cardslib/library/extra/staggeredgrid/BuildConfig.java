package it.gmariotti.cardslib.library.extra.staggeredgrid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.gmariotti.cardslib.library.extra.staggeredgrid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 202;
  public static final String VERSION_NAME = "2.0.1";
  @Deprecated public static final String PACKAGE_NAME = "it.gmariotti.cardslib.library.extra.staggeredgrid";
}
