/*
 * Stand-in for the phone's camera hardware under Robolectric. `frame` shows the cameras a scene: a capture result
 * (the manual ISO/exposure asked for, else 400 and 1/60 s) to each repeating request, a JPEG into each open
 * ImageReader, and the frame to each recording MediaRecorder, which writes its frames as motion JPEG on stop (and, like a
 * phone's, fails to stop with no frame written).
 */
package stubs.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.CamcorderProfile
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

private const val BLOB = 33 // the internal format of JPEG outputs

object CameraDevice {
    val readers = CopyOnWriteArrayList<ShadowFrameImageReader>()
    val sessions = CopyOnWriteArrayList<ShadowDeviceCaptureSession>()
    val recorders = CopyOnWriteArrayList<ShadowFrameMediaRecorder>()

    /** A camera with a 640x480 sensor, manual ISO 100..3200, and one camcorder profile. */
    fun addCamera(context: Context, id: String, facing: Int, level: Int, quality: Int = CamcorderProfile.QUALITY_720P) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level)
            set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraMetadata.LENS_FACING_FRONT) 270 else 90)
            set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
            set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 100_000_000L))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, Size(640, 480))
                .addOutputSize(BLOB, Size(320, 240))
                .addOutputSize(android.graphics.ImageFormat.PRIVATE, Size(640, 480))
                .addOutputSize(android.graphics.ImageFormat.PRIVATE, Size(320, 240)).build())
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
        ShadowCamcorderProfile.addProfile(id.toInt(), quality,
            ShadowCamcorderProfile.createProfile(10, quality, 2, 2, 4_000_000, 30, 1280, 720, 3, 96000, 44100, 1))
    }

    fun frame(scene: (Canvas) -> Unit) {
        sessions.forEach { it.completeRepeating() }
        readers.forEach { it.deliver(jpeg(it.reader.width, it.reader.height, scene)) }
        recorders.forEach { it.frames += jpeg(640, 480, scene) }
    }

    private fun jpeg(width: Int, height: Int, scene: (Canvas) -> Unit): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        scene(Canvas(bitmap))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }
}

@Implements(ImageReader::class)
class ShadowFrameImageReader : ShadowImageReader() {
    @RealObject lateinit var reader: ImageReader
    private val frames = ConcurrentLinkedQueue<ByteArray>()
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null

    @Implementation
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
        this.handler = handler
        CameraDevice.readers += this
    }

    fun deliver(jpeg: ByteArray) {
        frames += jpeg
        // With a null handler the listener is never called, whereas ImageReader runs it on the
        // calling thread's looper.
        handler?.post { listener?.onImageAvailable(reader) }
    }

    @Implementation fun acquireNextImage(): Image? = frames.poll()?.let { JpegImage(it) }

    @Implementation fun acquireLatestImage(): Image? {
        var latest = frames.poll() ?: return null
        while (frames.isNotEmpty()) latest = frames.poll()
        return JpegImage(latest)
    }

    @Implementation override fun close() {
        CameraDevice.readers -= this
        super.close()
    }

    private inner class JpegImage(private val bytes: ByteArray) : Image() {
        override fun getFormat() = reader.imageFormat
        override fun getWidth() = reader.width
        override fun getHeight() = reader.height
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * Closing does nothing and acquires never count against maxImages, so the
         * IllegalStateException that ImageReader throws once maxImages images are held never comes
         * here; frames queue without limit.
         */
        override fun close() {}
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        })
    }
}

@Implements(CameraDeviceImpl::class, isInAndroidSdk = false)
class ShadowDeviceCamera : ShadowCameraDeviceImpl() {
    // a null handler means the calling thread's looper
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
}

@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowDeviceCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject lateinit var session: CameraCaptureSessionImpl
    private var repeating: Triple<CaptureRequest, CameraCaptureSession.CaptureCallback?, Handler?>? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeating = Triple(request, callback, handler)
        CameraDevice.sessions.addIfAbsent(this)
        // Always sequence id 1, where the real session gives each new request sequence its own id.
        return 1
    }

    fun completeRepeating() {
        val (request, callback, handler) = repeating ?: return
        val manual = request.get(CaptureRequest.CONTROL_AE_MODE) == CameraMetadata.CONTROL_AE_MODE_OFF
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_SENSITIVITY, request.get(CaptureRequest.SENSOR_SENSITIVITY)?.takeIf { manual } ?: 400)
            .set(CaptureResult.SENSOR_EXPOSURE_TIME, request.get(CaptureRequest.SENSOR_EXPOSURE_TIME)?.takeIf { manual } ?: 16_666_666L)
            .build()
        // Only onCaptureCompleted fires, with a result holding just sensitivity and exposure;
        // onCaptureStarted, which the real session sends first, never comes.
        val complete = Runnable { callback?.onCaptureCompleted(session, request, result) }
        // A null handler runs the callback at once on frame()'s thread, not on the looper of the
        // thread that set the request, as the real session does.
        if (handler != null) handler.post(complete) else complete.run()
    }

    @Implementation
    override fun close() {
        CameraDevice.sessions -= this
        repeating = null
        super.close()
    }
}

@Implements(MediaRecorder::class)
class ShadowFrameMediaRecorder : ShadowMediaRecorder() {
    val frames = CopyOnWriteArrayList<ByteArray>()

    @Implementation
    override fun start() {
        super.start()
        CameraDevice.recorders += this
    }

    @Implementation
    override fun stop() {
        super.stop()
        CameraDevice.recorders -= this
        if (frames.isEmpty()) throw RuntimeException("stop failed.") // as a phone's recorder does when no frame was written
        // The file holds the JPEGs back to back, whatever output format and encoder were set, not
        // a playable container.
        File(outputPath).outputStream().use { out -> frames.forEach { out.write(it) } }
    }
}
