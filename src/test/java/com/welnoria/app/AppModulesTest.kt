/*
 * Tests two React Native native modules, Performance and Imagepicker, through a JsRuntime stub
 * that records each settled promise as a text event such as "call resolved false". Robolectric
 * shadows set the memory class, the low-RAM flag, the camera feature and a capture activity. A
 * resumed Activity is handed to the React context as its current activity. Activity results are
 * then fed back through that context the way the system delivers them, and the recorded events are
 * compared as strings.
 */
package com.welnoria.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.welnoria.app.imagepicker.ImagepickerModule
import com.welnoria.app.performance.PerformanceModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.rn.JsRuntime

@RunWith(RobolectricTestRunner::class)
class AppModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsRuntime(app)

    /**
     * The block runs with a promise labelled "call". single() fails the test unless the module
     * settled that promise exactly once and before the block returned.
     */
    private fun call(block: (Promise) -> Unit): String {
        js.events.clear()
        block(js.promise("call"))
        return js.events.single()
    }

    @Test
    fun performanceNeedsRamMemoryClassAndCores() {
        val performance = js.modules["Performance"] as PerformanceModule
        val am = shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
        am.setMemoryClass(256)
        // With memory class 256 and no low-RAM flag, the result depends on the host's processor
        // count, so it is computed here; on a 4-core host the first call resolves false. After
        // that, either the low-RAM flag or a memory class of 128 makes it false regardless of
        // cores.
        val enoughCores = Runtime.getRuntime().availableProcessors() >= 8
        assertEquals("call resolved $enoughCores", call { performance.isHighPerformingDevice(it) })
        am.setIsLowRamDevice(true)
        assertEquals("call resolved false", call { performance.isHighPerformingDevice(it) })
        am.setIsLowRamDevice(false)
        am.setMemoryClass(128)
        assertEquals("call resolved false", call { performance.isHighPerformingDevice(it) })
    }

    private fun cameraApp() {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" }
        }
        // launchPhotoCamera requires both the FEATURE_CAMERA_ANY feature and an activity that
        // resolves ACTION_IMAGE_CAPTURE.
        pm.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), info)
    }

    private fun currentActivity(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // onHostResume makes this activity the React context's current activity, which launching
        // the camera needs.
        js.context.onHostResume(activity)
        return activity
    }

    @Test
    fun launchPhotoCameraResolvesTheThumbnailAsBase64Jpeg() {
        cameraApp()
        val picker = js.modules["Imagepicker"] as ImagepickerModule
        val activity = currentActivity()
        js.events.clear()
        picker.launchPhotoCamera(JavaOnlyMap(), js.promise("launch"))
        // The request code of the capture launch is kept so that only its result carries the
        // thumbnail.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val thumbnail = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        js.context.onActivityResult(activity, 1, Activity.RESULT_OK, null) // another caller's result, before and after
        // The single() below proves that only the capture's own request code was acted on, and
        // only once.
        js.context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().putExtra("data", thumbnail))
        js.context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        // The resolved value is the thumbnail as Base64. After decoding, the first two bytes must
        // be 0xFF 0xD8, the JPEG start-of-image marker.
        val jpeg = Base64.decode(js.events.single().removePrefix("launch resolved "), Base64.DEFAULT)
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
    }

    @Test
    fun launchPhotoCameraRejections() {
        val picker = js.modules["Imagepicker"] as ImagepickerModule
        // Each rejection's message equals its code. They are reached in order: no camera feature,
        // then no current activity, then a cancelled result.
        assertEquals("call rejected CAMERA_NOT_AVAILABLE: CAMERA_NOT_AVAILABLE", call { picker.launchPhotoCamera(JavaOnlyMap(), it) })
        cameraApp()
        assertEquals("call rejected CANT_FIND_CURRENT_ACTIVITY: CANT_FIND_CURRENT_ACTIVITY", call { picker.launchPhotoCamera(JavaOnlyMap(), it) })
        val activity = currentActivity()
        js.events.clear()
        picker.launchPhotoCamera(JavaOnlyMap(), js.promise("call"))
        val code = shadowOf(activity).nextStartedActivityForResult.requestCode
        js.context.onActivityResult(activity, code, Activity.RESULT_CANCELED, null)
        assertEquals("call rejected USER_CANCEL: USER_CANCEL", js.events.single())
    }
}
