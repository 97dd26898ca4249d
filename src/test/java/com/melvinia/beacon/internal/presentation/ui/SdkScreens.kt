/*
 * Builds a standalone Koin application from the SDK's default module configuration, with a
 * help-docs stub server running for as long as the object lives. It also records a reducer's view
 * states and one-shot events so that tests can wait on them. SdkScreens must be closed to stop the
 * server. Its datastore is cleared and given a fixed beacon id when the object is built.
 */
package com.melvinia.beacon.internal.presentation.ui

import android.os.Looper
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.mvi.base.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.beacon.internal.core.common.di.DependencyContainer
import stubs.helpdocs.HelpDocsServer

/** The SDK's Koin over the server replacement, for beacon-demo-1. */
internal class SdkScreens : AutoCloseable {
    val server = HelpDocsServer()
    val koin: Koin = koinApplication {
        androidContext(RuntimeEnvironment.getApplication())
        modules(DependencyContainer.instance.defaultConfiguration)
    }.koin
    /**
     * clear() runs before the id is set, so the id set here is not wiped by it.
     */
    val datastore: BeaconDatastore = koin.get<BeaconDatastore>().apply { clear(); beaconId = "beacon-demo-1" }

    override fun close() = server.close()
}

/** Records a reducer's states and events as the screen receives them. */
internal class Recorder(reducer: BaseBeaconViewStateReducer) {
    val states = mutableListOf<ViewState>()
    val events = mutableListOf<ViewEvent>()

    init {
        reducer.viewState.observeForever { states += it }
        // Only wrappers whose content is non-null add an event, and each is added in the order it
        // is observed.
        reducer.states.liveData.observeForever { it.content?.let { e -> events += e } }
    }

    /** Runs the main looper until a state matches, for at most ten seconds. */
    inline fun <reified T : ViewState> await(predicate: (T) -> Boolean = { true }): T {
        // 500 rounds of idling plus a 20 ms sleep give the ten-second bound. Each round drains the
        // main looper first, so values posted to the main thread reach the lists before they are
        // checked.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // lastOrNull returns the newest matching state, even when later states that do not
            // match follow it.
            states.lastOrNull { it is T && predicate(it) }?.let { return it as T }
            Thread.sleep(20)
        }
        throw AssertionError("no ${T::class.simpleName} in $states")
    }
}
