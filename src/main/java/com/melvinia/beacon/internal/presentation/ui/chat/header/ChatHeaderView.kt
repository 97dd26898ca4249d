/*
 * Binds the chat header widgets inside the activity's motion layout to an injected view model.
 * Public methods such as showAgents or assignAgent only dispatch actions. render copies each state
 * into the title texts and avatar widgets, and reactTo forwards each event to ChatAnalytics. On
 * construction it wires the back and exit buttons, colours the header from the injected
 * AvatarColors and tracks the soft keyboard, whose appearance is dispatched as an action.
 * saveState and restoreState pass the same Bundle to both the saved-state handler and the
 * analytics.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleObserver
import beacon.sdk.core.di.koin.component.KoinAware
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.AgentsHeaderView
import com.melvinia.beacon.internal.presentation.common.widget.ResizableAvatarView
import com.melvinia.beacon.internal.presentation.extensions.view.applyTextColor
import com.melvinia.beacon.internal.presentation.extensions.view.isKeyboardShown
import com.melvinia.beacon.internal.presentation.extensions.view.loadIcon
import com.melvinia.beacon.internal.presentation.mvi.base.processor.MviView
import com.melvinia.beacon.internal.presentation.mvi.base.processor.MviViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatAnalytics
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class ChatHeaderView private constructor(
    override val containerView: MotionLayout
) : MviView<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>,
    LayoutContainer,
    KoinAware,
    LifecycleObserver {

    /**
     * Resolved by the named qualifier, so the view model binding must be registered under this
     * exact name.
     */
    override val viewModel: MviViewModel<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(named("CV_CHAT_HEADER"))
    private val theme by inject<AvatarColors>()
    private val stringResolver by inject<StringResolver>()
    /**
     * Created on first use, which is the first save or restore call.
     */
    private val savedState by lazy { savedStateHandler() }
    private val context = containerView.context
    private val chatAnalytics = ChatAnalytics(containerView)

    override fun reactTo(event: ChatHeaderEvent) {
        when (event) {
            ChatHeaderEvent.AgentAssigned -> chatAnalytics.agentAssigned()
            ChatHeaderEvent.TitleInitialized -> chatAnalytics.titleInitialized()
            ChatHeaderEvent.AgentsAvailable -> chatAnalytics.agentsAvailable()
            ChatHeaderEvent.AgentsEmpty -> chatAnalytics.agentsEmpty()
            ChatHeaderEvent.TitleUpdated -> chatAnalytics.titleUpdated()
            ChatHeaderEvent.KeyboardShown -> chatAnalytics.keyboardShown()
        }
    }

    override fun render(state: ChatHeaderViewState) {
        containerView.findViewById<TextView>(R.id.title).text = state.title
        containerView.findViewById<TextView>(R.id.subtitle1).text = state.subtitle1
        containerView.findViewById<TextView>(R.id.assignedAgentName).text = state.assignedAgentName

        // A null field skips its widget, so state that clears agents or the assigned agent does
        // not redraw or clear those views here.
        state.agents?.let {
            containerView.findViewById<AgentsHeaderView>(R.id.headerAvatars).renderAgentsOrHide(it, false)
        }

        state.assignedAgent?.let {
            containerView.findViewById<ResizableAvatarView>(R.id.assignedAgent)
                .renderOrInitials(it.initials, it.avatarUrl)
        }
    }

    fun restoreState(bundle: Bundle) {
        savedState.restore(bundle)
        chatAnalytics.restoreState(bundle)
    }

    fun saveState(bundle: Bundle) {
        savedState.save(bundle)
        chatAnalytics.saveState(bundle)
    }

    fun showAgents(agents: List<BeaconAgent>) {
        viewModel.dispatch(ChatHeaderAction.AgentsLoaded(agents))
    }

    fun assignAgent(assignedAgent: Agent) {
        viewModel.dispatch(ChatHeaderAction.AgentAssigned(assignedAgent))
    }

    fun initialize() {
        viewModel.dispatch(ChatHeaderAction.Initialize)
    }

    fun showHeaderTitle() {
        viewModel.dispatch(ChatHeaderAction.ShowTitle)
    }

    fun onKeyboardShown() {
        viewModel.dispatch(ChatHeaderAction.KeyboardShown)
    }

    /**
     * Read at click time, so they can be set after construction; while a listener is null, a tap
     * does nothing.
     */
    var onBackClickListener: ((View) -> Unit)? = null
    var onExitClickListener: ((View) -> Unit)? = null

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so context, theme
     * and stringResolver are already set here; placing this block above them would break that.
     */
    init {
        containerView.findViewById<ImageView>(R.id.btnBack).apply {
            // Both buttons get the same close label as their content description.
            contentDescription = stringResolver.closeLabel()
            setOnClickListener { onBackClickListener?.invoke(it) }
        }

        containerView.findViewById<ImageView>(R.id.btnExit).apply {
            contentDescription = stringResolver.closeLabel()
            setOnClickListener { onExitClickListener?.invoke(it) }
        }

        applyTheme()
        observeKeyboardVisibility()
        // The listener reports later keyboard openings; this check covers a keyboard that is
        // already open when the header is built.
        checkKeyboardVisibility()
    }

    private fun applyTheme() {
        with(containerView) {
            findViewById<TextView>(R.id.title).applyTextColor(theme)
            findViewById<TextView>(R.id.subtitle1).applyTextColor(theme)
            findViewById<ImageView>(R.id.toolbarHeader).setBackgroundColor(theme.primaryColor)
            findViewById<View>(R.id.headerCollapsibleSection).setBackgroundColor(theme.primaryColor)
            DrawableCompat.setTint(findViewById<ImageView>(R.id.headerCurvedSection).background, theme.primaryColor)
            findViewById<ImageView>(R.id.btnBack).loadIcon(R.drawable.hs_beacon_ic_back, theme.iconColor)
            findViewById<ImageView>(R.id.btnExit).loadIcon(R.drawable.hs_beacon_ic_exit, theme.iconColor)
        }
    }

    /**
     * Only runs when the context is an Activity; any other context skips the check silently.
     */
    private fun checkKeyboardVisibility() {
        (context as? Activity)?.let {
            if (it.isKeyboardShown()) {
                onKeyboardShown()
            }
        }
    }

    /**
     * Only an opening dispatches an action, and closing is ignored; a context that is not an
     * Activity registers no listener.
     */
    private fun observeKeyboardVisibility() {
        (context as? Activity)?.let { activity ->
            KeyboardVisibilityEvent.setEventListener(activity) { isOpen ->
                if (isOpen) {
                    onKeyboardShown()
                }
            }
        }
    }

    companion object {
        /**
         * The only way to build the header, since the constructor is private. It expects
         * R.id.chatMotionLayout to be a MotionLayout in the activity, and bind is called only
         * after init has finished.
         */
        fun create(chatActivity: ChatActivity): ChatHeaderView {
            return ChatHeaderView(chatActivity.findViewById(R.id.chatMotionLayout)).apply {
                bind(chatActivity)
            }
        }
    }
}
