/*
 * Checks the chat header in ChatActivity and the reducer behind it. The first test drives the
 * header directly, recreates the activity and expects the assigned agent to be shown again, then
 * presses back. The second test feeds actions to ChatHeaderReducer, always passing the reducer's
 * current state, and records each emitted event. This shows that repeated actions emit nothing,
 * and which title and subtitle the state keeps.
 */
package com.melvinia.beacon.chat

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent
import com.melvinia.beacon.ui.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.beacon.internal.core.common.di.DependencyContainer

@RunWith(RobolectricTestRunner::class)
class ChatHeaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val picture = File(app.cacheDir, "mia.png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    /**
     * The second agent has no name and no photo, only initials.
     */
    private val agents = listOf(BeaconAgent("1", "Mia Lopez", "ML", Uri.fromFile(picture).toString()), BeaconAgent("2", null, "BP", null))
    private val mia = Agent("Mia Lopez", "ML", null)

    @Before
    fun resetContainer() {
        // Cleared before each test so ChatActivity initialises the container against this test's
        // application.
        DependencyContainer::class.java.getDeclaredField("application").apply { isAccessible = true }.set(DependencyContainer.instance, null)
    }

    @Test
    fun headerShowsAgentsThenTheAssignedAgentAndSurvivesRecreation() {
        val controller = Robolectric.buildActivity(ChatActivity::class.java).setup()
        fun view(id: Int) = controller.get().findViewById<View>(id)
        fun text(id: Int) = (view(id) as TextView).text.toString()
        assertEquals("Chat with us", text(R.id.title))

        controller.get().header.showAgents(agents)
        // Idling runs the posted view updates before the visibility and position checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, view(R.id.beaconAvatarThree).visibility)
        assertTrue(view(R.id.title).top >= view(R.id.headerAvatars).bottom)

        controller.get().header.assignAgent(mia)
        // Recreation builds a new activity, and the checks below read the new instance's views, so
        // the assigned agent must be restored across recreation.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Mia Lopez", text(R.id.assignedAgentName))
        assertEquals("ML", view(R.id.assignedAgent).findViewById<TextView>(R.id.avatarInitials).text.toString())
        assertEquals("We'll reply as soon as we can", text(R.id.subtitle1))

        view(R.id.btnBack).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun reducerEmitsOnlyOnChangeAndKeepsTheSubtitleForTheConversationTitle() {
        val reducer = ChatHeaderReducer(StringResolver(app))
        val events = mutableListOf<ChatHeaderEvent>()
        reducer.getEvents().observeForever { events += it.content!! }
        // Always reduces against the reducer's own current state.
        fun reduce(action: ChatHeaderAction) = reducer.reduce(action, reducer.getState())

        reduce(ChatHeaderAction.AgentsLoaded(agents))
        // Repeating AgentsLoaded and AgentAssigned with equal values emits no second event.
        reduce(ChatHeaderAction.AgentsLoaded(agents))
        reduce(ChatHeaderAction.AgentAssigned(mia))
        reduce(ChatHeaderAction.AgentAssigned(mia))
        reduce(ChatHeaderAction.KeyboardShown)
        reduce(ChatHeaderAction.ShowTitle)
        // After ShowTitle the title is "Conversation", while subtitle1 keeps the assigned-agent
        // line. Both agents and assignedAgent are null here.
        with(reducer.getState()) {
            assertEquals(listOf("Conversation", "We'll reply as soon as we can"), listOf(title, subtitle1))
            assertEquals(null, agents ?: assignedAgent)
        }
        // An empty agent list emits AgentsEmpty and resets the title to "Chat with us".
        reduce(ChatHeaderAction.AgentsLoaded(emptyList()))

        assertEquals(
            listOf(ChatHeaderEvent.AgentsAvailable, ChatHeaderEvent.AgentAssigned, ChatHeaderEvent.KeyboardShown,
                ChatHeaderEvent.TitleUpdated, ChatHeaderEvent.AgentsEmpty),
            events
        )
        assertEquals("Chat with us", reducer.getState().title)
    }
}
