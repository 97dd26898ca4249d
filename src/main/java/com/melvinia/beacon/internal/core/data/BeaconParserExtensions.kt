/*
 * JSON helpers on BeaconParser that always build their adapters from MoshiParser, with reified
 * type parameters supplying the Class objects. Lists and maps get a parameterized adapter from the
 * element, key and value classes. The plain variants return null when the JSON is the literal
 * null. The defaultValue and OrEmpty variants skip parsing blank input and also fall back when
 * parsing yields null.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.BeaconParser

internal inline fun <reified T> BeaconParser.toJson(obj: T): String =
  MoshiParser.adapter(T::class.java).toJson(obj)

internal inline fun <reified K, reified V> BeaconParser.toJson(map: Map<K,V>): String =
  MoshiParser.adapter(Map::class.java, K::class.java, V::class.java).toJson(map)

internal inline fun <reified T> BeaconParser.toJson(list: List<T>): String =
  MoshiParser.adapter(List::class.java, T::class.java).toJson(list)

internal inline fun <reified T> BeaconParser.fromJson(json: String): T? =
  MoshiParser.adapter(T::class.java).fromJson(json)

/**
 * Whitespace-only input such as "  " returns defaultValue without calling Moshi.
 */
internal inline fun <reified T> BeaconParser.fromJson(json: String, defaultValue: T): T? =
  if (json.isNotBlank()) {
    MoshiParser.adapter(T::class.java).fromJson(json) ?: defaultValue
  } else {
    defaultValue
  }

internal inline fun <reified T> BeaconParser.fromListJson(json: String): List<T>? =
  MoshiParser.adapter(List::class.java, T::class.java).fromJson(json) as List<T>?

internal inline fun <reified T> BeaconParser.fromListJsonOrEmpty(json: String): List<T> =
  if (json.isNotBlank()) {
    MoshiParser.adapter(List::class.java, T::class.java).fromJson(json) as List<T>? ?: emptyList()
  } else {
    emptyList()
  }

internal inline fun <reified K, reified V> BeaconParser.fromMapJson(json: String): Map<K, V>? =
  MoshiParser.adapter(Map::class.java, K::class.java, V::class.java)
      .fromJson(json) as Map<K, V>?

internal inline fun <reified K, reified V> BeaconParser.fromMapJsonOrEmpty(json: String): Map<K, V> =
  if (json.isNotBlank()) {
    MoshiParser.adapter(Map::class.java, K::class.java, V::class.java).fromJson(json) as Map<K, V>? ?: emptyMap()
  } else {
    emptyMap()
  }
