/*
 * Drives AntPlusModule through the ANT+ stubs. Each test calls module methods with JsRuntime
 * promises and plays the radio or plugin through MultiDeviceSearch.open or
 * AntPlusHeartRatePcc.requested. It then compares the promise results and emitted events that
 * JsRuntime logs as text. A search must run before devices are reported, and connect must come
 * before its request is answered, because only the search and the access request set those static
 * fields.
 */
package com.welnoria.app.antplus

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.rn.JsRuntime
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class AntPlusModuleTest {
    private val js = JsRuntime(RuntimeEnvironment.getApplication())
    private val antPlus = js.modules["AntPlus"] as AntPlusModule

    /**
     * Clears the log first, so the result holds only what the block caused, and only what was
     * recorded before it returned.
     */
    private fun settled(block: () -> Unit): List<String> {
        js.events.clear()
        block()
        return js.events.toList()
    }

    @Test
    fun searchesConnectsAndStreamsHeartRateUntilUnsubscribed() {
        antPlus.search(js.promise("search"))
        // The result gives the device number as address and 120, the HEARTRATE type value, as
        // service.
        assertEquals(listOf("search resolved {address=31337, service=120, name=Strap}"),
            settled { MultiDeviceSearch.open.deviceFound("Strap", 31337, DeviceType.HEARTRATE, false) })
        antPlus.connect(31337, js.promise("connect"))
        assertEquals(listOf("connect resolved true"), settled { AntPlusHeartRatePcc.requested.answer(RequestAccessResult.SUCCESS) })
        antPlus.subscribe(31337, js.promise("subscribe"))
        // Lower bound for the timestamps the stub takes as each reading arrives.
        val before = System.currentTimeMillis()
        val events = settled {
            AntPlusHeartRatePcc.requested.heartRate(72, 1034, BigDecimal("812.25"))
            AntPlusHeartRatePcc.requested.rrInterval(BigDecimal("833"))
        }
        assertTrue(events[0], events[0].startsWith("RCTDeviceEventEmitter.emit HeartRateDataEvent {estTimestamp="))
        // Integer readings reach JS as doubles: count 1034 shows as 1034.0 and rate 72 as 72.0.
        assertTrue(events[0], events[0].endsWith(", heartBeatCount=1034.0, heartBeatEventTime=812.25, computedHeartRate=72.0}"))
        assertTrue(events[1], events[1].matches(Regex("RCTDeviceEventEmitter.emit RrIntervalEvent \\{estTimestamp=.*, rrInterval=833.0}")))
        events.forEach {
            // Each stamp must fall between the moment before the readings and now.
            val estTimestamp = it.substringAfter("estTimestamp=").substringBefore(',').toDouble()
            assertTrue(it, estTimestamp >= before && estTimestamp <= System.currentTimeMillis())
        }
        assertEquals(listOf("unsubscribe resolved true"), settled { antPlus.unSubscribe(31337, js.promise("unsubscribe")) })
        // After unsubscribing, a new reading emits nothing.
        assertEquals(emptyList<String>(), settled { AntPlusHeartRatePcc.requested.heartRate(73, 1035, BigDecimal("813.1")) })
    }

    @Test
    fun searchSkipsConnectedDevicesAndRejectsWhenStopped() {
        antPlus.search(js.promise("search"))
        // A device already connected elsewhere is skipped, so the search stays unresolved.
        assertEquals(emptyList<String>(), settled { MultiDeviceSearch.open.deviceFound("Other app's", 7, DeviceType.HEARTRATE, true) })
        // A search that stops on its own rejects with the reason's name.
        assertEquals(listOf("search rejected SEARCH_STOPPED: SEARCH_TIMEOUT"),
            settled { MultiDeviceSearch.open.stopped(RequestAccessResult.SEARCH_TIMEOUT) })
        antPlus.search(js.promise("again"))
        // close resolves while a search is open and rejects once none is.
        assertEquals(listOf("close resolved true"), settled { antPlus.close(js.promise("close")) })
        assertEquals(listOf("close rejected SEARCH_NOT_STARTED: search not started"), settled { antPlus.close(js.promise("close")) })
    }

    @Test
    fun refusedOrLostDeviceIsNotConnected() {
        antPlus.connect(31337, js.promise("connect"))
        // A refused request rejects connect with the result's name, and the device then counts as
        // not connected.
        assertEquals(listOf("connect rejected USER_CANCELLED: USER_CANCELLED"),
            settled { AntPlusHeartRatePcc.requested.answer(RequestAccessResult.USER_CANCELLED) })
        assertEquals(listOf("subscribe rejected NOT_CONNECTED: not_connected"), settled { antPlus.subscribe(31337, js.promise("subscribe")) })
        antPlus.connect(31337, js.promise("connect"))
        AntPlusHeartRatePcc.requested.answer(RequestAccessResult.SUCCESS)
        // A device going DEAD after a granted request is also not connected.
        AntPlusHeartRatePcc.requested.deviceState(DeviceState.DEAD)
        assertEquals(listOf("unsubscribe rejected NOT_CONNECTED: not_connected"), settled { antPlus.unSubscribe(31337, js.promise("unsubscribe")) })
    }
}
