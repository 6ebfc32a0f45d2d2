package com.velretro.mymtnza.hybrid;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "fi.melvono.mtntablet";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "application";

  public static final int VERSION_CODE = 2200024;

  public static final String VERSION_NAME = "2.0.5";
}
