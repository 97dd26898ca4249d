/*
 * Turns the example script into calls on JsRuntime. run splits the script into steps and routes
 * each one by its first word: host actions play the device and time, view managers are mounted or
 * sent commands, and anything else calls a module method. After every step the main looper and
 * background threads get time to settle. The fields carry state between steps: mount fills views
 * for command, a host.activity step must precede host.photo, and a camera step adds the
 * accelerometer that motion reads. JSON arguments pass through jsonValue into the JavaOnlyMap and
 * JavaOnlyArray types that React Native methods take.
 */
package com.welnoria.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraMetadata
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import java.math.BigDecimal
import stubs.rn.JsRuntime
import stubs.video.BreathingVideo
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import stubs.device.CameraDevice
import stubs.s3.S3Replacement
import java.util.concurrent.TimeUnit

/**
 * The example run: plays the JS side of the app. Steps come from -Dexample, separated by ';':
 * `Module.method [json args…]` calls a @ReactMethod of a module that MainApplication's packages create
 * (the promise is added by the runtime); `View {props}` mounts a view of that view manager with its props (the window
 * then shows it) and `View.command [args…]` sends it a command; `host.<action> [value]` plays the device, the host
 * activity and time (`host.sleep seconds`). Uploads reach the S3 replacement (stubs/main/stubs/s3).
 * Run: mvn -q test -Dtest=ExampleRun -Dexample="Performance.isHighPerformingDevice"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // camera frames are real JPEGs
class ExampleRun {
    /**
     * The Robolectric application: the shadowed activity, package, sensor and connectivity
     * managers below are all set up on it, so the app's modules see the same device.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One runtime for the whole run, so its modules, view managers, promises and event log persist
     * from step to step.
     */
    private val js = JsRuntime(app, echo = true)
    /**
     * Null until a host.activity step; host.photo reads the activities this one started, so it
     * must come after.
     */
    private var activity: Activity? = null
    /**
     * Keyed by view-manager name, so mounting the same manager twice replaces the first view and
     * later commands go to the newer one.
     */
    private val views = mutableMapOf<String, View>()
    /**
     * Next camera id: the first camera step adds "0", the next "1", and so on.
     */
    private var cameras = 0

    @Test
    fun run() {
        // Started before any step, so an upload begun by the first module call already has
        // somewhere to go.
        S3Replacement.start()
        val script = System.getProperty("example") ?: "Performance.isHighPerformingDevice"
        // Steps are trimmed and empty pieces dropped, so "a; ;b;" runs a and b; a ';' inside JSON
        // arguments would split the step there too, so arguments can't contain one.
        script.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            // The name is everything before the first space and the rest is everything after it,
            // empty when there is no space: "Foo.bar 1, true" gives Foo.bar and "1, true".
            val name = step.substringBefore(' ')
            val rest = step.substringAfter(' ', "").trim()
            // Order matters: host actions first, then an exact view-manager name mounts, then a
            // name whose part before the dot is a view manager sends a command; anything else is a
            // module method.
            when {
                name.startsWith("host.") -> host(name.removePrefix("host."), rest)
                name in js.viewManagers -> mount(name, rest)
                // For a name without a dot substringBefore returns the whole name, which the
                // branch above already matched, so command always receives a name with a dot.
                name.substringBefore('.') in js.viewManagers -> command(name, rest)
                else -> call(name, rest)
            }
            // settle(0) advances no clock but still sleeps half a second in five slices, so work
            // other threads posted during the step runs before the next step starts.
            settle(0)
        }
    }

    private fun mount(name: String, json: String) {
        // Missing props mount with an empty map; jsonValue turns a JSONObject into a JavaOnlyMap,
        // so the cast holds.
        val view = js.mount(name, jsonValue(JSONObject(json.ifEmpty { "{}" })) as ReadableMap)
        views[name] = view
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<TextureView>() }?.forEach {
            // Nothing lays the window out here, so each texture view is handed a surface and told
            // it is available at 640x480; a view with no listener yet only gets the surface.
            val surface = SurfaceTexture(0)
            it.setSurfaceTexture(surface)
            it.surfaceTextureListener?.onSurfaceTextureAvailable(surface, 640, 480)
        }
    }

    private fun command(target: String, json: String) {
        // limit = 2 keeps any later dots in the command id, so "Cam.a.b" sends command "a.b" to
        // Cam.
        val (name, commandId) = target.split('.', limit = 2)
        // The manager's view type isn't known here, hence the cast to accept any View; args are
        // wrapped in brackets, so "1, true" arrives as [1, true] and no args as an empty array.
        @Suppress("UNCHECKED_CAST")
        (js.viewManagers.getValue(name) as com.facebook.react.uimanager.ViewManager<View, *>)
            .receiveCommand(views.getValue(name), commandId, jsonValue(JSONArray("[$json]")) as ReadableArray)
    }

    /** Lets the given seconds pass on the main looper, in steps that give the camera, event and upload threads time to run. */
    private fun settle(seconds: Int) {
        // seconds * 10 slices of 100 ms advance the looper clock by the given seconds, then five
        // more drain what is due without moving it: settle(2) runs 25 slices, 20 of them
        // advancing.
        repeat(seconds * 10 + 5) {
            // Real sleep, since the camera, event and upload threads run on wall time and the
            // looper only sees what they posted once it idles.
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(if (it < seconds * 10) 100 else 0, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * antAccess, antHeartRate, antRr and antLost call AntPlusHeartRatePcc.requested directly and
     * throw while it is still null; antDevice and antStop do nothing while no search is open.
     */
    private fun host(action: String, value: String) {
        val am = shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
        when (action) {
            "lowRam" -> am.setIsLowRamDevice(value.toBoolean())
            "memoryClass" -> am.setMemoryClass(value.toInt())
            "cameraApp" -> {
                // The camera feature plus a resolver entry for ACTION_IMAGE_CAPTURE let the app
                // find an activity that can take a photo.
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
                shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" }
                })
            }
            "activity" -> activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { js.context.onHostResume(it) }
            // the camera app answers the pending capture with a WxH thumbnail, or "cancel"
            "photo" -> {
                // The shadow hands over the next activity the app started for a result, so a photo
                // step needs an earlier capture request and answers it with that request's code.
                val started = shadowOf(activity).nextStartedActivityForResult
                if (value == "cancel") {
                    js.context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null)
                } else {
                    // "160x120" gives a blank 160 by 120 ARGB bitmap; a value not of the form WxH
                    // fails here.
                    val (w, h) = value.split('x').map { it.toInt() }
                    val thumbnail = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    // The thumbnail comes back in the "data" extra, as a capture intent without an
                    // output location returns it.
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
            // a camera on the device: "front" or "back"; permission to use it is granted
            "camera" -> {
                // Anything but "front", such as "rear", gives a back camera.
                val facing = if (value == "front") CameraMetadata.LENS_FACING_FRONT else CameraMetadata.LENS_FACING_BACK
                CameraDevice.addCamera(app, cameras++.toString(), facing, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                // Granting the permission here means a camera step also supplies the user's
                // consent.
                shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
                // The accelerometer and gyroscope come with the camera step; without one, the
                // motion step's getDefaultSensor finds no accelerometer.
                val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
                listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
            }
            "wifi" -> shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            // the camera sees one frame: a background colour, and optionally a rectangle "#colour left,top,right,bottom" (fractions)
            "frame" -> {
                // Parts are the background colour, then the rectangle colour and fractions; with
                // only two parts the second colour is ignored, as the rectangle needs all three.
                val parts = value.split(' ')
                CameraDevice.frame { canvas ->
                    canvas.drawColor(Color.parseColor(parts[0]))
                    if (parts.size > 2) {
                        // Fractions scale to the canvas: on a 640 by 480 canvas,
                        // 0.25,0.25,0.75,0.75 draws from (160,120) to (480,360).
                        val (l, t, r, b) = parts[2].split(',').map { it.toFloat() }
                        canvas.drawRect(l * canvas.width, t * canvas.height, r * canvas.width, b * canvas.height, Paint().apply { color = Color.parseColor(parts[1]) })
                    }
                }
            }
            // the phone moves: one accelerometer reading "x,y,z"
            "motion" -> {
                // The reading goes to listeners already registered with the sensor manager,
                // stamped now; "0,9.81,0" becomes the floats 0, 9.81 and 0.
                val sensors = app.getSystemService(SensorManager::class.java)
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(System.nanoTime())
                    .setValues(value.split(',').map { it.toFloat() }.toFloatArray()).build())
            }
            "sleep" -> settle(value.toInt())
            "s3refuse" -> S3Replacement.refuseVideos = value.toInt()
            // what the S3 replacement holds
            "s3" -> S3Replacement.objects.toSortedMap().forEach { (key, stored) ->
                println("s3     $key (${stored.contentType}, ${stored.bytes.size} bytes)")
                // JSON objects are printed as text; other objects show only their type and size.
                if (stored.contentType == "application/json") println("       ${String(stored.bytes)}")
            }
            else -> println("unknown host action $action")
        }
    }

    private fun call(target: String, json: String) {
        val (moduleName, methodName) = target.split('.', limit = 2)
        // An unknown module is reported and the step skipped without failing the run.
        val module = js.modules[moduleName] ?: return println("no module $moduleName")
        // Takes the first public method with that name and the annotation; overloads are not told
        // apart, and if there is none, first throws NoSuchElementException.
        val method = module.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
        val given = JSONArray("[${json}]")
        // Parameter i reads position i of the JSON, so a Promise also uses up a position: for
        // f(int, Promise) the step "f 5" passes 5 and a new promise. A missing entry throws for
        // maps, arrays and primitives but gives null for other types, since isNull is true past
        // the end.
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
        // An exception thrown by the method comes out wrapped in InvocationTargetException and
        // ends the run.
        method.invoke(module, *args.toTypedArray())
    }

    /**
     * Converts parsed JSON recursively: objects to JavaOnlyMap, arrays to JavaOnlyArray, JSON null
     * to null, and numbers, strings and booleans unchanged.
     */
    private fun jsonValue(v: Any?): Any? = when (v) {
        is JSONObject -> JavaOnlyMap().also { m -> v.keys().forEach { k -> put(m, k, jsonValue(v.get(k))) } }
        is JSONArray -> JavaOnlyArray.from((0 until v.length()).map { jsonValue(v.get(it)) })
        // JSONObject.NULL is a sentinel object, not null, so it needs its own branch.
        JSONObject.NULL -> null
        else -> v
    }

    /**
     * Only Int keeps an int slot; any other number, such as 2.5 or a value too big for an int, is
     * stored as a double. jsonValue yields only these types, so the last branch sees only arrays.
     */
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
