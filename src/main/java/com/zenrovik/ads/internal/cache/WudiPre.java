/*
 * Persists small SDK flags and records as key/value pairs in a single private SharedPreferences
 * file, opened through the context from WudiAd on every call. Public accessors use fixed keys, or
 * for downloads a prefix plus the file name. They delegate to package-private typed get/set
 * helpers. Each getter takes a default that is returned when the key is absent.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;

import com.zenrovik.ads.WudiAd;

import java.util.UUID;

/**
 * 一些缓存标记
 *
 */
public class WudiPre {
  /**
   * Name of the preferences file that every helper opens, so all keys below share one namespace.
   */
  private static final String PROP_NAME = "wudi.prop";

  private WudiPre() {

  }

  /**
   * GoogleAdId
   *
   * @param id id
   */
  public static void setAdvertisingId(String id) {
    setString("advertising_id", id);
  }

  public static String getAdvertisingId() {
    return getString("advertising_id", null);
  }

  /**
   * uuid, generated and stored on first use
   */
  public static String getRandom_uuid() {
    // The first call finds nothing stored, so it creates a random UUID and saves it; later calls
    // return that same string.
    String uuid = getString("random_uuid", null);
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      setString("random_uuid", uuid);
    }
    return uuid;
  }

  /**
   * Sdk_version: returns the stored version and records the current one
   *
   * @return version
   */
  public static int getVersion() {
    // Returns the value stored before this call and then records 15. On a fresh store the first
    // call returns 0 and later calls return 15.
    int code = getInt("sdk_version", 0);
    if (code != 15) {
      setInt("sdk_version", 15);
    }
    return code;
  }

  /**
   * Ecpm List
   */
  public static void setEcpmList(String list) {
    setString("ecpm_list", list);
  }

  public static String getEcpmList() {
    return getString("ecpm_list", null);
  }

  /**
   * 是否收集过年龄信息
   *
   * @return age
   */
  public static boolean isAgeCollected() {
    return getBoolean("age_collected", false);
  }

  /**
   * Only ever writes true; nothing here clears the flag.
   */
  public static void setAgeCollected() {
    setBoolean("age_collected", true);
  }

  /**
   * Download records, by the download's file name: its content length (-1 when unknown) and
   * progress
   */
  public static void setContentLength(String name, long length) {
    // The name is appended to the prefix, so "a.apk" is stored under content_length_a.apk;
    // progress uses its own progress_ prefix.
    setLong("content_length_" + name, length);
  }

  public static long getContentLength(String name) {
    // Returns -1 when no length was stored for this name.
    return getLong("content_length_" + name, -1);
  }

  public static void setProgress(String name, long progress) {
    setLong("progress_" + name, progress);
  }

  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so an
   * immediate get sees the new value.
   */
  static void setBoolean(String key, boolean value) {
    WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(key, value)
        .apply();
  }

  static boolean getBoolean(String key, boolean value) {
    return WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .getBoolean(key, value);
  }

  static void setInt(String key, int value) {
    WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .edit()
        .putInt(key, value)
        .apply();
  }

  static int getInt(String key, int value) {
    return WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .getInt(key, value);
  }

  static void setLong(String key, long value) {
    WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .edit()
        .putLong(key, value)
        .apply();
  }

  static long getLong(String key, long value) {
    return WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .getLong(key, value);
  }

  static void setString(String key, String value) {
    WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(key, value)
        .apply();
  }

  static String getString(String key, String value) {
    return WudiAd.getContext()
        .getSharedPreferences(PROP_NAME, Context.MODE_PRIVATE)
        .getString(key, value);
  }
}
