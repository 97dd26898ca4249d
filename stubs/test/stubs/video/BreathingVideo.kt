/*
 * Host play for the breathing-rate job: a video recorded on the device and what Android's MediaMetadataRetriever
 * reads from it. Writes an MJPG .avi (OpenCV's video backend on the JVM reads MJPG, not H.264) of a blurred noise
 * texture moving up and down at the given rate and frame rate, then gives Robolectric's ShadowMediaMetadataRetriever the frame
 * count and duration that the file itself holds.
 */
package stubs.video

import android.media.MediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.videoio.VideoCapture
import org.opencv.videoio.VideoWriter
import org.opencv.videoio.Videoio
import org.robolectric.shadows.ShadowMediaMetadataRetriever

object BreathingVideo {
    /** [perMinute] up-and-down movements a minute, a portrait [width]x[height] frame at [fps] for [seconds]. */
    fun make(path: String, perMinute: Double, fps: Double, seconds: Double, width: Int = 96, height: Int = 160) {
        Loader.load(opencv_java::class.java)
        val file = File(path).absoluteFile.also { it.parentFile?.mkdirs() }
        val texture = Mat(height, width, CvType.CV_8UC3)
        Core.setRNGSeed(1)
        Core.randu(texture, 0.0, 255.0)
        Imgproc.GaussianBlur(texture, texture, Size(0.0, 0.0), 2.0)
        val writer = VideoWriter(file.path, VideoWriter.fourcc('M', 'J', 'P', 'G'), fps, texture.size())
        val shift = Mat(2, 3, CvType.CV_64F)
        val frame = Mat()
        for (i in 0 until (fps * seconds).toInt()) {
            shift.put(0, 0, 1.0, 0.0, 0.0, 0.0, 1.0, height / 20.0 * sin(2 * PI * perMinute / 60 * i / fps))
            Imgproc.warpAffine(texture, frame, shift, texture.size(), Imgproc.INTER_LINEAR, Core.BORDER_REFLECT)
            writer.write(frame)
        }
        writer.release()
        // the writer stores a whole frame rate: write the exact one (29.97 as 30000/1001) into the stream header
        val bytes = file.readBytes()
        val header = String(bytes, Charsets.ISO_8859_1).indexOf("strh")
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(header + 28, 1001).putInt(header + 32, (fps * 1001).roundToInt())
        file.writeBytes(bytes)
        val capture = VideoCapture(file.path)
        val frames = capture.get(Videoio.CAP_PROP_FRAME_COUNT)
        val duration = (frames * 1000 / capture.get(Videoio.CAP_PROP_FPS)).roundToLong()
        capture.release()
        // Only frame count and duration are registered, so other keys such as width, height or
        // rotation answer null, which a phone's MediaMetadataRetriever reads from the file.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, frames.toLong().toString())
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration.toString())
    }
}
