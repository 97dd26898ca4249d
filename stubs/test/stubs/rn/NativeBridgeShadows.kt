/*
 * Stand-in for React Native's native bridge (libreactnativejni, which can't load on a JVM): Robolectric shadows
 * that keep Arguments' maps and the native maps/arrays in plain Java collections (JavaOnlyMap/JavaOnlyArray).
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package stubs.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeArray
import com.facebook.react.bridge.NativeMap
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}

@Implements(ReactBridge::class)
class ShadowReactBridge {
    companion object {
        @JvmStatic @Implementation fun staticInit() {}
    }
}

@Implements(NativeMap::class)
open class ShadowNativeMap {
    val values = JavaOnlyMap()
    @Implementation override fun toString(): String = values.toString()
}

@Implements(ReadableNativeMap::class)
open class ShadowReadableNativeMap : ShadowNativeMap() {
    private fun keys() = values.toHashMap().keys.toTypedArray()
    @Implementation fun importKeys(): Array<String> = keys()
    @Implementation fun importValues(): Array<Any?> = keys().map { values.toHashMap()[it] }.toTypedArray()
    @Implementation fun importTypes(): Array<Any?> = keys().map { values.getType(it) as ReadableType? }.toTypedArray()
}

@Implements(WritableNativeMap::class)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
    /**
     * Only putString is shadowed; the real WritableNativeMap also puts booleans, numbers, null,
     * maps and arrays.
     */
    @Implementation fun putString(key: String, value: String?) = values.putString(key, value)
}

@Implements(NativeArray::class)
open class ShadowNativeArray {
    val values = JavaOnlyArray()
    @Implementation override fun toString(): String = values.toString()
}

@Implements(ReadableNativeArray::class)
open class ShadowReadableNativeArray : ShadowNativeArray() {
    @Implementation fun importArray(): Array<Any?> = values.toArrayList().toTypedArray()
    @Implementation fun importTypeArray(): Array<Any?> = Array(values.size()) { values.getType(it) as ReadableType? }
}

@Implements(WritableNativeArray::class)
class ShadowWritableNativeArray : ShadowReadableNativeArray() {
    /**
     * Only pushDouble is shadowed, where the real array takes every ReadableType.
     */
    @Implementation fun pushDouble(value: Double) = values.pushDouble(value)
}
