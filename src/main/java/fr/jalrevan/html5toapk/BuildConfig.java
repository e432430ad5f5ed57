package fr.jalrevan.html5toapk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.px.VIPBelote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paidPortrait";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from product flavor: paid
  public static final String FLAVOR_model = "paid";
  // Field from product flavor: portrait
  public static final String FLAVOR_orientation = "portrait";
}
