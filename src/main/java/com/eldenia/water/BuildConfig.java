package com.eldenia.water;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false; // 生产环境关闭调试日志
  public static final String APPLICATION_ID = "com.eldenia.water";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "101.0.1";
  public static final String API_BASE_URL = "https://api.example";
  public static final boolean ENABLE_API_AES = true;
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String WECHAT_MCH_ID = "YOUR_WECHAT_MCH_ID";
  public static final String SIGMOB_APP_ID = "YOUR_SIGMOB_APP_ID";
  // 激励广告位ID - 抽奖（Wheel）
  public static final String SIGMOB_AD_ID_REWARD_WHEEL = "YOUR_SIGMOB_REWARD_AD_ID";
  // 横幅广告位ID
  public static final String SIGMOB_AD_ID_BANNER_WHEEL = "YOUR_SIGMOB_BANNER_AD_ID";
  // 插屏广告位ID
  public static final String SIGMOB_AD_ID_INTERSTITIAL_WHEEL = "YOUR_SIGMOB_INTERSTITIAL_AD_ID";
  // 原生广告位ID
  public static final String SIGMOB_AD_ID_NATIVE_WHEEL = "YOUR_SIGMOB_NATIVE_AD_ID";
  // 红包雨激励广告位ID（独立）
  public static final String SIGMOB_AD_ID_REWARD_REDPACKET = "YOUR_SIGMOB_REDPACKET_REWARD_AD_ID";
  // 红包雨插屏广告位ID（独立）
  public static final String SIGMOB_AD_ID_INTERSTITIAL_REDPACKET = "YOUR_SIGMOB_REDPACKET_INTERSTITIAL_AD_ID";
  // 红包雨原生广告位ID（独立）
  public static final String SIGMOB_AD_ID_NATIVE_REDPACKET = "YOUR_SIGMOB_REDPACKET_NATIVE_AD_ID";
  // 福利页激励广告位ID
  public static final String SIGMOB_AD_ID_REWARD_WELFARE = "YOUR_SIGMOB_REWARD_AD_ID";
  // 福利页插屏广告位ID
  public static final String SIGMOB_AD_ID_INTERSTITIAL_WELFARE = "YOUR_SIGMOB_INTERSTITIAL_AD_ID";
  // 福利页横幅广告位ID
  public static final String SIGMOB_AD_ID_BANNER_WELFARE = "YOUR_SIGMOB_BANNER_AD_ID";
  // 福利页原生广告位ID
  public static final String SIGMOB_AD_ID_NATIVE_WELFARE = "YOUR_SIGMOB_NATIVE_AD_ID";
  // 开屏广告位ID
  public static final String SIGMOB_AD_ID_SPLASH = "YOUR_SIGMOB_SPLASH_AD_ID";
  // 首页弹窗广告位ID
  public static final String SIGMOB_AD_ID_HOME_DIALOG = "YOUR_SIGMOB_HOME_DIALOG_AD_ID";
}
