package com.welnoria.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.math.BigDecimal
import stubs.rn.JsRuntime
import stubs.video.BreathingVideo

/**
 * The example run: plays the JS side of the app. Steps come from -Dexample, separated by ';':
 * `Module.method [json args…]` calls a @ReactMethod of a module that MainApplication's packages create
 * (the promise is added by the runtime); `host.<action> [value]` plays the device and the host activity.
 * Run: mvn -q test -Dtest=ExampleRun -Dexample="Performance.isHighPerformingDevice"
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsRuntime(app, echo = true)
    private var activity: Activity? = null

    @Test
    fun run() {
        val script = System.getProperty("example") ?: "Performance.isHighPerformingDevice"
        script.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            val name = step.substringBefore(' ')
            val rest = step.substringAfter(' ', "").trim()
            if (name.startsWith("host.")) host(name.removePrefix("host."), rest) else call(name, rest)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun host(action: String, value: String) {
        val am = shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
        when (action) {
            "lowRam" -> am.setIsLowRamDevice(value.toBoolean())
            "memoryClass" -> am.setMemoryClass(value.toInt())
            "cameraApp" -> {
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
                shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" }
                })
            }
            "activity" -> activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { js.context.onHostResume(it) }
            // the camera app answers the pending capture with a WxH thumbnail, or "cancel"
            "photo" -> {
                val started = shadowOf(activity).nextStartedActivityForResult
                if (value == "cancel") {
                    js.context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null)
                } else {
                    val (w, h) = value.split('x').map { it.toInt() }
                    val thumbnail = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    js.context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().putExtra("data", thumbnail))
                }
            }
            // the ANT radio: a heart-rate device "number name" heard by the open search, or the search's end
            "antDevice" -> MultiDeviceSearch.open?.deviceFound(value.substringAfter(' '), value.substringBefore(' ').toInt(), DeviceType.HEARTRATE, false)
            "antStop" -> MultiDeviceSearch.open?.stopped(RequestAccessResult.valueOf(value))
            // the ANT+ plugin answers the last access request (SUCCESS, USER_CANCELLED…); the strap sends "bpm count eventTime",
            // an RR interval in ms, or is lost
            "antAccess" -> AntPlusHeartRatePcc.requested.answer(RequestAccessResult.valueOf(value))
            "antHeartRate" -> value.split(' ').let { AntPlusHeartRatePcc.requested.heartRate(it[0].toInt(), it[1].toLong(), BigDecimal(it[2])) }
            "antRr" -> AntPlusHeartRatePcc.requested.rrInterval(BigDecimal(value))
            "antLost" -> AntPlusHeartRatePcc.requested.deviceState(DeviceState.DEAD)
            // a video of up-and-down motion: path, movements a minute, fps (30), seconds (60)
            "video" -> value.split(' ').let { BreathingVideo.make(it[0], it[1].toDouble(), it.getOrNull(2)?.toDouble() ?: 30.0, it.getOrNull(3)?.toDouble() ?: 60.0) }
            // waits (up to 10 minutes) for an event that matches the regex
            "wait" -> js.waitFor(Regex(value))
            else -> println("unknown host action $action")
        }
    }

    private fun call(target: String, json: String) {
        val (moduleName, methodName) = target.split('.', limit = 2)
        val module = js.modules[moduleName] ?: return println("no module $moduleName")
        val method = module.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
        val given = JSONArray("[${json}]")
        val args = method.parameterTypes.mapIndexed { i, type ->
            when {
                type == Promise::class.java -> js.promise(target)
                type == ReadableMap::class.java || type == ReadableArray::class.java -> jsonValue(given.get(i))
                type == Int::class.javaPrimitiveType -> given.getInt(i)
                type == Double::class.javaPrimitiveType -> given.getDouble(i)
                type == Boolean::class.javaPrimitiveType -> given.getBoolean(i)
                else -> if (given.isNull(i)) null else given.get(i)
            }
        }
        method.invoke(module, *args.toTypedArray())
    }

    private fun jsonValue(v: Any?): Any? = when (v) {
        is JSONObject -> JavaOnlyMap().also { m -> v.keys().forEach { k -> put(m, k, jsonValue(v.get(k))) } }
        is JSONArray -> JavaOnlyArray.from((0 until v.length()).map { jsonValue(v.get(it)) })
        JSONObject.NULL -> null
        else -> v
    }

    private fun put(m: JavaOnlyMap, k: String, v: Any?) = when (v) {
        null -> m.putNull(k)
        is Boolean -> m.putBoolean(k, v)
        is Int -> m.putInt(k, v)
        is Number -> m.putDouble(k, v.toDouble())
        is String -> m.putString(k, v)
        is JavaOnlyMap -> m.putMap(k, v)
        else -> m.putArray(k, v as JavaOnlyArray)
    }
}
