package com.valvidex.game;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.donrussian.game";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "ver_release";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "0.1";
  public static final boolean IS_DEBUG = false;
  public static final String FLAVOR_NAME = "ver_release";
}
