/*
 * Drives the face and finger camera React views and modules end to end under Robolectric's native
 * graphics. Stub camera devices deliver frames painted on a canvas. Alongside them run a stub
 * accelerometer, a connected wifi network and an in-process S3 replacement that stores uploads
 * under "bucket/name" keys. device() must run before mount(), which creates a view through
 * JsRuntime and hands its TextureView a 640x480 surface to start the preview. settle() gives the
 * background threads real time while advancing the main looper. Assertions then read JsRuntime's
 * recorded events and the objects the replacement stored.
 */
package com.welnoria.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraMetadata
import android.media.CamcorderProfile
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.TextureView
import android.view.ViewGroup
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.welnoria.app.cv.breathing.MotionDetection
import com.welnoria.app.cv.face.FaceCameraView
import com.welnoria.app.cv.face.utils.CameraUtils
import com.welnoria.app.cv.face.utils.FaceCameraUploader
import com.welnoria.app.cv.finger.FingerCameraView
import com.welnoria.app.cv.finger.utils.FingerCameraUploader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import stubs.device.CameraDevice
import stubs.rn.JsRuntime
import stubs.s3.S3Replacement
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CamerasTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsRuntime(app)

    /**
     * Camera ids are the facings' positions, so device(BACK, FRONT) gives back camera "0" and
     * front camera "1". The method also grants CAMERA, adds an accelerometer, resumes an activity
     * as the current one, reports wifi as connected and starts the S3 replacement.
     */
    private fun device(vararg facings: Int) {
        facings.forEachIndexed { id, facing -> CameraDevice.addCamera(app, "$id", facing, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) }
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        js.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        S3Replacement.start()
    }

    /**
     * The mounted view's first child must be its TextureView. The surface listener is called by
     * hand with 640x480 because no real surface ever becomes available here.
     */
    private fun mount(props: JavaOnlyMap, name: String = "RNTCV") = (js.mount(name, props) as ViewGroup).also { view ->
        val texture = view.getChildAt(0) as TextureView
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, 640, 480)
    }

    /** A skin-coloured face on a dark frame, at fractions of the sensor's landscape frame. */
    private fun face(l: Float, t: Float, r: Float, b: Float) = CameraDevice.frame { canvas ->
        canvas.drawColor(Color.rgb(20, 20, 20))
        // The rectangle is given in fractions of the canvas, so the face keeps its place whatever
        // size the stub's frames have.
        canvas.drawRect(l * canvas.width, t * canvas.height, r * canvas.width, b * canvas.height, Paint().apply { color = Color.rgb(230, 190, 150) })
    }

    /**
     * Fills the whole frame with one colour, for the finger view's brightness and lens checks.
     */
    private fun fill(color: Int) = CameraDevice.frame { it.drawColor(color) }

    /**
     * Each of the first seconds*10 rounds sleeps 100 ms of real time and moves the looper clock
     * 100 ms. The five extra rounds only drain what is due. So settle(2) runs 25 rounds, 2 s of
     * looper time and about 2.5 s of wall time, and settle(0) just drains five times.
     */
    private fun settle(seconds: Int) = repeat(seconds * 10 + 5) {
        Thread.sleep(100)
        ShadowLooper.idleMainLooper(if (it < seconds * 10) 100 else 0, TimeUnit.MILLISECONDS)
    }

    /**
     * The spaces on both sides keep one event name from matching inside a longer one.
     */
    private fun events(name: String) = js.events.filter { it.contains(" $name ") }

    @Test
    fun faceCameraModuleResolvesTheFrontCamera() {
        device(CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT)
        val module = js.modules.getValue("FaceCameraModule") as com.welnoria.app.cv.face.FaceCameraModule
        module.getCameraType(js.promise("getCameraType"))
        module.isCameraLegacy(js.promise("isCameraLegacy"))
        // Both promises settle before the assertion, in call order. They describe the front camera
        // "1", not the back camera "0".
        assertEquals(listOf("getCameraType resolved HARDWARE_LEVEL_FULL", "isCameraLegacy resolved false"), js.events)
    }

    @Test
    fun previewReportsFaceLimitsAndBrightnessFromFrames() {
        device(CameraMetadata.LENS_FACING_FRONT)
        mount(JavaOnlyMap.of("isProd", false))
        face(0.25f, 0.25f, 0.75f, 0.75f)
        settle(1)
        // The expected limits follow from the fractions on the 480x640 portrait frame. Left is
        // 0.25*480=120 and right is 0.75*480-1=359. Top is 0.25*640=160 and bottom is
        // 0.75*640-1=479. The nose bridge is (120+359)/2 rounded down, 239. substringAfter("1 ")
        // drops the recorded text before the event name.
        assertTrue(js.events.any { it.endsWith("onCameraReady {}") })
        // the sensor's landscape frame turned to portrait (270 degrees) and mirrored: 480x640
        assertEquals(listOf("onFaceLimits {noseBridge=239.0, top=160.0, left=120.0, bottom=479.0, right=359.0}",
            "onBrightnessDetected {brightness=190.0}"), (events("onFaceLimits") + events("onBrightnessDetected")).map { it.substringAfter("1 ") })
    }

    @Test
    fun recordingUploadsVideoAndMetadataRetryingARefusedUpload() {
        device(CameraMetadata.LENS_FACING_FRONT)
        // The first video upload is refused, so the metadata must still arrive and the video must
        // follow through a retry.
        S3Replacement.refuseVideos = 1
        mount(JavaOnlyMap.of("isProd", false, "readingUUID", "reading-1", "videoRecordingLength", 1))
        settle(0)
        face(0.05f, 0.3f, 0.45f, 0.7f) // low in the portrait frame: bottom 608 > width 480, yet in frame
        val sensors = app.getSystemService(SensorManager::class.java)
        val reading = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
            .setValues(floatArrayOf(0.1f, 9.8f, 0.2f)).build()
        shadowOf(sensors).sendSensorEventToListeners(reading)
        reading.values[1] = 9.5f // the framework reuses the event for the next reading
        shadowOf(sensors).sendSensorEventToListeners(reading)
        settle(2)
        assertTrue(S3Replacement.objects.getValue("awscv-test/reading-1.mp4").bytes.isNotEmpty())
        val metadata = JSONObject(String(S3Replacement.objects.getValue("awscv-test/reading-1.mp4.additional-data.json").bytes))
        assertEquals(1, metadata.getInt("faceInFrame"))
        assertEquals(0, metadata.getInt("faceOutOfFrame"))
        // The average top of 352 is (1-0.45)*640. After the turn and mirroring, the face's edge at
        // 0.45 of the landscape width becomes its top in the 640-tall portrait frame, while the
        // edge at 0.05 becomes the bottom at 608.
        assertEquals(352.0, metadata.getDouble("faceBoundariesTopAvg"), 1.0)
        assertEquals(30, metadata.getInt("fps"))
        val accelerometer = metadata.getJSONArray("accelerometerData")
        // Index 1 of each stored reading differs, 9.8 then 9.5, so each reading was copied when
        // received. If the reused event had been kept, both would show 9.5.
        assertEquals(listOf(9.8, 9.5), (0..1).map { accelerometer.getJSONObject(it).getJSONArray("values").getDouble(1) })
        // Both sides are sorted because the recorder and uploader events come from different
        // threads in no fixed order. Each name is cut at the first comma or brace of its payload.
        assertEquals(listOf("VIDEO_UPLOAD_ERROR", "VIDEO_UPLOAD_RETRY", "VIDEO_RECORDED", "VIDEO_UPLOADED").sorted(),
            events("onVideoEvent").map { it.substringAfter("name=").substringBefore(',').substringBefore('}') }.filter { it.startsWith("VIDEO_") && it != "VIDEO_INITIALIZED" }.sorted())
    }

    @Test
    fun cameraChoiceSkipsLegacyAndBackCamerasAndPrefersTheLowestScore() {
        CameraDevice.addCamera(app, "0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        CameraDevice.addCamera(app, "1", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        // Only a back camera and a legacy front camera exist, so no camera qualifies and null is
        // returned.
        assertNull(CameraUtils.getBestCamera(app))
        CameraDevice.addCamera(app, "2", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3)
        CameraDevice.addCamera(app, "3", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CamcorderProfile.QUALITY_1080P)
        // Of the qualifying front cameras, "3" (FULL with a 1080p profile) is chosen over "2"
        // (level 3). The first element of the returned pair is the camera id.
        assertEquals("3", CameraUtils.getBestCamera(app)!!.first)
        CameraDevice.addCamera(app, "4", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CamcorderProfile.QUALITY_QVGA)
        // For camera id 4, the best profile returned is the QVGA one it was registered with.
        assertEquals(CamcorderProfile.QUALITY_QVGA, CameraUtils.getCamcorderProfileBest(4).second.quality)
    }

    @Test
    fun fingerCameraModuleDescribesTheCameras() {
        device(CameraMetadata.LENS_FACING_FRONT, CameraMetadata.LENS_FACING_BACK)
        val module = js.modules.getValue("FingerCameraModule") as com.welnoria.app.cv.finger.FingerCameraModule
        module.isCameraLegacy(js.promise("isCameraLegacy"))
        module.getCamerasStatistics(js.promise("getCamerasStatistics"))
        module.getSupportedPreviewSizes(js.promise("getSupportedPreviewSizes"))
        assertEquals("isCameraLegacy resolved false", js.events[0])
        // Cameras are front "0" and back "1", and the statistics event must describe the back
        // camera at FULL level.
        assertTrue(js.events[1].contains("cameraPosition=LENS_FACING_BACK") && js.events[1].contains("cameraHardwareLevel=HARDWARE_LEVEL_FULL"))
        assertEquals("getSupportedPreviewSizes resolved {previewSizes=[640x480, 320x240]}", js.events[2])
    }

    @Test
    fun fingerChecksFramesSteersIsoAndUploadsTheRecording() {
        device(CameraMetadata.LENS_FACING_BACK)
        mount(JavaOnlyMap.of("cameraFlashDisabled", true), "RNTFingerCV")
        settle(0)
        fill(Color.rgb(20, 20, 20)) // dark: ISO goes to the sensor's maximum
        settle(2)
        fill(Color.rgb(220, 20, 10))
        settle(2)
        // The dark frame must report neither bright nor covered, and the red frame both; one check
        // event is expected per phase.
        assertEquals(listOf(false to false, true to true),
            events("onFingerCheckEvent").map { it.contains("isFingerBright=true") to it.contains("isLensCovered=true") })
        assertTrue(events("onResolutionChanged").last().contains("iso=3200"))
        S3Replacement.refuseVideos = 1
        // This second view records, and its iso prop of 800 must appear in the uploaded analytics
        // instead of the value steered to on the dark frame.
        mount(JavaOnlyMap.of("readingUUID", "finger-1", "videoRecordingLength", 1, "iso", 800, "exposureDurationTimescale", 2e7), "RNTFingerCV")
        settle(0)
        fill(Color.rgb(220, 20, 10))
        settle(3)
        assertTrue(S3Replacement.objects.getValue("awscv-fingercv-test/finger-1.mp4").bytes.isNotEmpty())
        val analytics = JSONObject(String(S3Replacement.objects.getValue("awscv-fingercv-test/finger-1.mp4.additional-data.json").bytes))
        assertEquals(800, analytics.getInt("iso"))
        // The frame is uniformly red, so the first lens-top sample is true.
        assertEquals(true, analytics.getJSONArray("lensTopBool").getBoolean(0))
        assertTrue(events("onFingerEvent").any { it.contains("FINGER_UPLOAD_RETRY") } && events("onFingerEvent").any { it.contains("FINGER_UPLOADED") })
    }

    @Test
    fun aRefusedUploadIsRetriedWithItsOwnVideoAfterANewerRecordingStarts() {
        device(CameraMetadata.LENS_FACING_FRONT, CameraMetadata.LENS_FACING_BACK)
        val face = mount(JavaOnlyMap.of("isProd", false)) as FaceCameraView
        val finger = mount(JavaOnlyMap.of("cameraFlashDisabled", true), "RNTFingerCV") as FingerCameraView
        settle(0)
        val context = face.context as ThemedReactContext
        val faceUploader = FaceCameraUploader(context, face, MotionDetection(context))
        val fingerUploader = FingerCameraUploader(context, finger)
        // Both old uploads are refused. The new files are set before settle lets the refusals
        // arrive and the retries run.
        S3Replacement.refuseVideos = 2
        File(faceUploader.setVideoFile("face-old")).writeText("old")
        faceUploader.upload(false, arrayListOf(), "face-old", 0, 0)
        File(fingerUploader.setVideoFile("finger-old")).writeText("old")
        fingerUploader.upload(arrayListOf(), false)
        // newer recordings start before the refusals arrive
        File(faceUploader.setVideoFile("face-new")).writeText("new")
        File(fingerUploader.setVideoFile("finger-new")).writeText("new")
        settle(3)
        // Only the "-old" keys are stored, so each retry uploaded the file it started with rather
        // than the newer one set in between. The new files are never uploaded.
        assertEquals(listOf("awscv-fingercv-test/finger-old.mp4", "awscv-test/face-old.mp4"),
            S3Replacement.objects.keys.filter { it.endsWith("-old.mp4") || it.endsWith("-new.mp4") }.sorted())
    }

    @Test
    fun stopOrCancelEndsTheCameraAndNoLaterUploadFollows() {
        device(CameraMetadata.LENS_FACING_FRONT, CameraMetadata.LENS_FACING_BACK)
        val preview = mount(JavaOnlyMap.of("isProd", false)) as FaceCameraView
        // Two recording views plus one preview view; the "-stopped" suffix in every reading id is
        // what the final key check looks for.
        val face = mount(JavaOnlyMap.of("readingUUID", "face-stopped", "videoRecordingLength", 1)) as FaceCameraView
        val finger = mount(JavaOnlyMap.of("readingUUID", "finger-stopped", "videoRecordingLength", 1), "RNTFingerCV") as FingerCameraView
        // These two recording views are destroyed instead of stopped.
        val dropped = listOf(mount(JavaOnlyMap.of("readingUUID", "face-dropped-stopped", "videoRecordingLength", 1)),
            mount(JavaOnlyMap.of("readingUUID", "finger-dropped-stopped", "videoRecordingLength", 1), "RNTFingerCV"))
        settle(0)
        preview.cancelVideo() // no recording timer in preview
        face.stopVideo() // before the recorders got a frame
        finger.stopVideo()
        (dropped[0] as FaceCameraView).onHostDestroy() // unmounted mid-recording
        (dropped[1] as FingerCameraView).onHostDestroy()
        settle(2)
        // After 2 s, more than the 1-second recording length, none of the four recording views has
        // reported a recording or an error. No object was stored for any of their reading ids
        // either.
        assertEquals(emptyList<String>(), js.events.filter { "RECORDED" in it || "ERROR" in it })
        assertTrue(S3Replacement.objects.keys.none { "-stopped" in it })
    }
}
