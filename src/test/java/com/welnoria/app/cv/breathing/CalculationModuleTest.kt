/*
 * Runs CalculationModule on generated videos of up-and-down motion, and BreathingRate's FFT on a
 * made-up series. It reads the breaths per minute from the EventResult entries that JsRuntime
 * logs. Overlapping readings are told apart by readingUUID, and bad paths are checked for how they
 * settle.
 */
package com.welnoria.app.cv.breathing

import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.bytedeco.javacpp.DoublePointer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.rn.JsRuntime
import stubs.video.BreathingVideo

@RunWith(RobolectricTestRunner::class)
class CalculationModuleTest {
    private val js = JsRuntime(RuntimeEnvironment.getApplication())
    private val module = js.modules["RNTCVCalculation"] as CalculationModule

    /**
     * Waits for one reading's result and parses its rpm; an empty uuid matches any reading's
     * result, and no match in time fails on the !!.
     */
    private fun rpm(uuid: String = "") =
        Regex("rpm=([0-9.]+)").find(js.waitFor(Regex("EventResult.*readingUUID=$uuid"), 120_000)!!)!!.groupValues[1].toDouble()

    @Test
    fun respirationRateOfA2997FpsVideo() {
        // 29.97 fps, step 3: 9.99 samples a second; 15.2 per minute lies on FFT bin 13 (15.22)
        val path = File("target/breathing-test.avi").absolutePath
        BreathingVideo.make(path, 15.2, 29.97, 56.0)
        // a second reading asked for while the first runs: 30 fps, 9.38 per minute on bin 8
        val second = File("target/breathing-test-2.avi").absolutePath
        BreathingVideo.make(second, 9.375, 30.0, 56.0)
        // Both readings start before either is awaited, so they overlap; results are picked by
        // uuid, not by order.
        module.calculateRespirationRate(path, "r1", false, js.promise("rate"))
        module.calculateRespirationRate(second, "r3", false, js.promise("rate"))
        assertEquals(15.22, rpm("r1"), 0.1)
        assertEquals(9.38, rpm("r3"), 0.1)
        assertTrue("rate resolved true" in js.events)
        assertEquals(511, js.events.count { "EventProgress" in it && "readingUUID=r1" in it })
    }

    @Test
    fun fftPeakIsTheStrongestBinUnder075() {
        // 25 fps, step 3: 8.33 samples a second; 12 per minute, and a stronger 36 per minute beyond the band
        val rate = 25.0 / 3
        // Mean 5, a unit sine at 0.2 Hz (12 a minute) and one three times as strong at 0.6 Hz (36
        // a minute), 512 samples at 25/3 a second.
        val series = DoubleArray(512) { 5 + sin(2 * PI * 0.2 * it / rate) + 3 * sin(2 * PI * 0.6 * it / rate) }
        // Called directly with step 3, 25 fps and two 512-long native buffers.
        BreathingRate(js.context).calculateFFT(series, "r2", 3, 25f, DoublePointer(512L), DoublePointer(512L))
        assertEquals(12.0, rpm(), 0.49)
    }

    @Test
    fun noPathSettlesNothingAndUnreadableMetadataRejects() {
        // A null or empty path neither resolves nor rejects, so the log stays empty.
        module.calculateRespirationRate(null, "r", false, js.promise("null"))
        module.calculateRespirationRate("", "r", false, js.promise("empty"))
        assertEquals(emptyList<String>(), js.events)
        // A file that does not exist rejects, exactly once.
        module.calculateRespirationRate(File("target/none.avi").absolutePath, "r", false, js.promise("none"))
        assertTrue(js.events.single().startsWith("none rejected"))
    }
}
