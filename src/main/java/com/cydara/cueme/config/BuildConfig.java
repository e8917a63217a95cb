package com.cydara.cueme.config;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_LOGCAT_DEBUG = false;
  public static final boolean ENABLE_WEBVIEW_DEBUG = false;
  public static final String DM_SERVER_URL = "https://dm.example/MobileDMWeb/dmserver";
  public static final String CONTAINER_ID = "com.chubb.esis.claimantportal";
  public static final String NOTIFICATION_SENDER_ID = "YOUR_NOTIFICATION_SENDER_ID";
  public static final String FILE_PROVIDER_PATH = "com.chubb.esis.claimantportal.fileprovider";

  public static final String DM_SERVER_DELAY_MESSAGE = "ClaimDesk seems to be taking longer than usual. Thank you for your patience.";

  public static final String LIBRARY_PACKAGE_NAME = "com.cydara.cueme.config";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
}
