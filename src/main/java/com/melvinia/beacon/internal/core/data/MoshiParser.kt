/*
 * Singleton BeaconParser backed by one Moshi instance, built once in init. The Retrofit converter
 * factory wraps that same instance, so HTTP bodies and local JSON share one set of adapters. Each
 * adapter call returns a new MoshiParserAdapter, which resolves its Moshi JsonAdapter once at
 * construction and delegates toJson and fromJson to it.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.BeaconParser
import com.melvinia.beacon.internal.core.BeaconParserAdapter
import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory

object MoshiParser : BeaconParser {

  private val moshi: Moshi
  override val converterFactory: Converter.Factory

  init {
    val moshiBuilder = Moshi.Builder().apply {
      BeaconCoreMoshiAdapters.get().forEach { add(it) }
    }
    // The core adapters are added before KotlinJsonAdapterFactory, so Moshi consults them first
    // for the types they handle.
    moshi = moshiBuilder.add(KotlinJsonAdapterFactory()).build()
    converterFactory = MoshiConverterFactory.create(moshi)
  }

  override fun <T> adapter(type: Class<T>): MoshiParserAdapter<T> {
    return MoshiParserAdapter(type)
  }

  override fun <T> adapter(type: Class<T>, vararg typeArgs: Class<*>): MoshiParserAdapter<T> {
    return MoshiParserAdapter(type, *typeArgs)
  }

  class MoshiParserAdapter<T>(
    type: Class<T>,
    vararg typeArgs: Class<*>
  ) : BeaconParserAdapter<T> {
    /**
     * For example, List::class.java with Foo::class.java resolves to an adapter for List<Foo>.
     * With no type arguments the raw class is used.
     */
    private val adapter: JsonAdapter<T> = if (typeArgs.isEmpty()) {
      moshi.adapter(type)
    } else {
      moshi.adapter(Types.newParameterizedType(type, *typeArgs))
    }

    override fun toJson(obj: T): String {
      return adapter.toJson(obj)
    }

    override fun fromJson(json: String): T? {
      return adapter.fromJson(json)
    }

    override fun fromJson(source: BufferedSource): T? {
      return adapter.fromJson(source)
    }
  }
}
