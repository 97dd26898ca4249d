/*
 * Checks that a React Native map has a key with a non-null value. String lookups also require
 * non-empty text.
 */
package com.welnoria.app.imagepicker.utils;

import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;

public class ReadableMapUtils {

  public static boolean hasAndNotEmpty(final Class klass, final ReadableMap readableMap, final String key) {
    if (!readableMap.hasKey(key)) {
      return false;
    }

    if (readableMap.isNull(key)) {
      return false;
    }

    // Only String lookups check the content. Any other class passes once the key exists and is
    // non-null, and its type is not checked.
    if (String.class.equals(klass)) {
      return !TextUtils.isEmpty(readableMap.getString(key));
    }

    return true;
  }

  public static boolean hasAndNotNullReadableMap(final ReadableMap readableMap, final String key) {
    return hasAndNotEmpty(ReadableMap.class, readableMap, key);
  }

  public static boolean hasAndNotEmptyString(final ReadableMap readableMap, final String key) {
    return hasAndNotEmpty(String.class, readableMap, key);
  }

}
