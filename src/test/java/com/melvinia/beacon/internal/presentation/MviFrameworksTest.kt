/*
 * Exercises the SDK's two MVI frameworks and some shared UI helpers under Robolectric.
 * ScreenReducer drives the view-state framework through BeaconViewModel into a BaseActivity
 * subclass that keeps every state and one-shot event it is handed. CountReducer and CountView
 * drive the processor framework, including saving and restoring state through a Bundle. The
 * remaining tests use the main looper's fake clock to check ClickThrottler and throttledClick, and
 * feed activity subclasses to BackNavigator while flipping BeaconPreferences flags. The SDK is
 * started through its content provider in the constructor, so every test finds it already set up.
 */
package com.melvinia.beacon.internal.presentation

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.common.ClickThrottler
import com.melvinia.beacon.internal.presentation.common.navigation.BackNavigator
import com.melvinia.beacon.internal.presentation.extensions.view.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.view.throttledClick
import com.melvinia.beacon.internal.presentation.mvi.base.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.base.BeaconViewModel
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.mvi.base.processor.BaseMviReducer
import com.melvinia.beacon.internal.presentation.mvi.base.processor.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.processor.MviViewModel
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import java.io.Serializable
import java.time.Duration
import com.melvinia.beacon.BeaconInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal object Load : MviAction
internal object Fail : MviAction
internal object Loaded : ViewEvent

/**
 * Records the state each action arrives with, then answers Load with Loading plus a Loaded event,
 * and any other action with a Failure wrapping SDKInitException.
 */
internal class ScreenReducer : BaseBeaconViewStateReducer() {
    val seen = mutableListOf<ViewState>()
    override fun onAction(action: MviAction, state: ViewState) {
        seen += state
        if (action == Load) {
            setViewState(ViewState.Loading)
            dispatchViewEvent(Loaded)
        } else {
            setViewState(ViewState.Failure(SDKInitException("not initialised")))
        }
    }
}

/** One SDK screen as BaseActivity runs it; Home and Send are the types BackNavigator checks. */
internal interface Screen {
    val states: MutableList<ViewState>
    val events: MutableList<ViewEvent>
}

/**
 * Minimal BaseActivity that keeps every state and event it receives, so the test can compare them
 * with what the reducer saw.
 */
internal class PlainScreen : BaseActivity(), Screen {
    val reducer = ScreenReducer()
    override val viewModel = BeaconViewModel(reducer)
    override val states = mutableListOf<ViewState>()
    override val events = mutableListOf<ViewEvent>()
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the base class builds its views under an
        // AppCompat theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
        setupToolbar()
    }
    override fun updateTitles() = Unit
    override fun onViewEvent(event: ViewEvent) { events += event }
    override fun onViewState(state: ViewState) { states += state }
}

/**
 * Home and Send screens with inert reducers and callbacks; BackNavigator only needs their type, so
 * the tests build them but never set them up.
 */
internal class HomeScreen : HomeActivity() {
    override val viewModel = BeaconViewModel(ScreenReducer())
    override fun updateTitles() = Unit
    override fun onViewEvent(event: ViewEvent) = Unit
    override fun onViewState(state: ViewState) = Unit
}

internal class SendScreen : SendMessageActivity() {
    override val viewModel = BeaconViewModel(ScreenReducer())
    override fun updateTitles() = Unit
    override fun onViewEvent(event: ViewEvent) = Unit
    override fun onViewState(state: ViewState) = Unit
}

data class Count(val value: Int) : Serializable

class CountReducer : BaseMviReducer<Int, Count, String>() {
    override fun initialState() = Count(0)
    override fun reduce(action: Int, state: Count) {
        setState(Count(state.value + action))
        emitEvent("added $action")
    }
}

class CountView(override val viewModel: MviViewModel<Int, Count, String>) : MviView<Int, Count, String>, LifecycleOwner {
    /**
     * Held in RESUMED from the start so that, once bind is called, the initial state is rendered
     * and later states and events arrive without driving a lifecycle.
     */
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    override fun getLifecycle(): Lifecycle = registry
    val rendered = mutableListOf<Int>()
    val reacted = mutableListOf<String>()
    override fun render(state: Count) { rendered += state.value }
    override fun reactTo(event: String) { reacted += event }
}

@RunWith(RobolectricTestRunner::class)
class MviFrameworksTest {
    init {
        // The app starts the SDK, and with it its Koin, through the manifest's provider.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
    }

    @Test
    fun viewStateFrameworkDeliversStatesAndOneShotEventsToTheActivityAndRethrowsInitFailures() {
        // Load is dispatched twice: the reducer sees Idle and then Loading, so each action gets
        // the state the previous one left, while the activity also received the initial Idle
        // before either action.
        val screen = Robolectric.buildActivity(PlainScreen::class.java).setup().get()
        screen.viewModel.dispatch(Load)
        screen.viewModel.dispatch(Load)
        assertEquals(listOf(ViewState.Idle, ViewState.Loading), screen.reducer.seen)
        assertEquals(listOf(ViewState.Idle, ViewState.Loading, ViewState.Loading), screen.states)
        assertEquals(listOf(Loaded, Loaded), screen.events)
        assertEquals("Reply", screen.stringResolver.replyTitle())
        // Dispatching Fail makes the reducer set a Failure holding SDKInitException, and dispatch
        // throws that exception.
        assertThrows(SDKInitException::class.java) { screen.viewModel.dispatch(Fail) }
    }

    @Test
    fun processorFrameworkRendersReactsAndSavesStateBeforeAndAfterActions() {
        val view = CountView(MviViewModel("COUNT", CountReducer()))
        view.bind(view)
        val bundle = Bundle()
        // Saving right after bind puts the initial Count(0) into the Bundle under
        // COUNT_SAVED_STATE.
        view.savedStateHandler().save(bundle)
        assertEquals(Count(0), bundle.getSerializable("COUNT_SAVED_STATE"))

        view.viewModel.dispatch(2)
        view.viewModel.dispatch(3)
        // Bind renders the initial 0, then each action adds its number, 0 + 2 = 2 and 2 + 3 = 5,
        // and each reduce also emits one event.
        assertEquals(listOf(0, 2, 5), view.rendered)
        assertEquals(listOf("added 2", "added 3"), view.reacted)

        view.savedStateHandler().save(bundle)
        // A fresh view model starts from 0 again; restore then renders the saved 5, and
        // dispatching 1 gives 6, so rendered reads 0, 5, 6.
        val restored = CountView(MviViewModel("COUNT", CountReducer()))
        restored.bind(restored)
        restored.savedStateHandler().restore(bundle)
        restored.viewModel.dispatch(1)
        assertEquals(listOf(0, 5, 6), restored.rendered)
    }

    @Test
    fun clickThrottlerRunsOncePerInterval() {
        val looper = shadowOf(Looper.getMainLooper())
        // Robolectric's paused main looper supplies the clock: the first call runs, calls within
        // 1000 ms are dropped even at 999 ms, and one more millisecond lets the next call run.
        val throttler = ClickThrottler(1000)
        var runs = 0
        throttler.throttle { runs++ }
        // Invoking the throttler directly goes through the same interval check as throttle, as the
        // count of 1 shows.
        throttler { runs++ }
        looper.idleFor(Duration.ofMillis(999))
        throttler { runs++ }
        assertEquals(1, runs)
        looper.idleFor(Duration.ofMillis(1))
        throttler.throttle { runs++ }
        assertEquals(2, runs)

        val button = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        // The second click comes within 500 ms and is ignored; after 500 ms of fake time the third
        // counts, giving 2.
        button.throttledClick(500) { clicks++ }
        button.performClick()
        button.performClick()
        looper.idleFor(Duration.ofMillis(500))
        button.performClick()
        assertEquals(2, clicks)
        button.visibility = View.GONE
        // With animation off, fadeIn makes a GONE view VISIBLE at once, without idling the looper.
        button.fadeIn(shouldAnimate = false)
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun backNavigationFollowsTheScreenAndTheDatastore() {
        // BackNavigator reads the same preferences object the test writes, so flipping a flag
        // changes its answer for the same activity without rebuilding it.
        val datastore = BeaconPreferences(RuntimeEnvironment.getApplication())
        val navigator = BackNavigator(datastore)
        val send = Robolectric.buildActivity(SendScreen::class.java).get()
        // With the docs override off, the Send screen can go back only once there are previous
        // conversations, and the Home screen cannot.
        datastore.overrideDocsEnabled = false
        datastore.hasPreviousConversations = false
        assertFalse(navigator.canGoBack(send))
        datastore.hasPreviousConversations = true
        assertTrue(navigator.canGoBack(send))
        assertFalse(navigator.canGoBack(Robolectric.buildActivity(HomeScreen::class.java).get()))

        // A plain BaseActivity can go back; navigateBack and goUp both return true and finish the
        // activity, so each call gets its own screen instance.
        val plain = Robolectric.buildActivity(PlainScreen::class.java).setup().get()
        assertTrue(navigator.canGoBack(plain))
        assertTrue(navigator.navigateBack(plain))
        assertTrue(plain.isFinishing)
        val other = Robolectric.buildActivity(PlainScreen::class.java).setup().get()
        assertTrue(navigator.goUp(other))
        assertTrue(other.isFinishing)
    }
}
