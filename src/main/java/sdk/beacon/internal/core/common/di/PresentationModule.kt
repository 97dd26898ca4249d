/*
 * Declares the Koin definitions for shared UI helpers, the chat header's view model,
 * notifications, push handling and the realtime connection. Notification managers, the push
 * messaging handler and the realtime service are singles shared across the SDK. The per-type push
 * handlers and RealtimeSync are factories, built anew for each lookup.
 */
package sdk.beacon.internal.core.common.di

import app.beacon.domain.core.usecase.chat.event.auth.RealtimeAuthUseCase
import app.chat.event.RealtimeSync
import app.chat.event.push.AgentReplyPushHandler
import app.chat.event.push.ChatEndedPushHandler
import app.chat.event.push.InactivityPushHandler
import app.event.listener.AndroidNotifications
import app.event.listener.filter.PushMessagingHandler
import app.notification.helper.MessagingNotificationHelper
import app.notification.helper.NotificationHelper
import app.notification.push.ChatNotificationManager
import app.notification.push.ConversationNotificationManager
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.base.processor.MviViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityMonitor
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Its definitions resolve their constructor arguments by type across every module in the same Koin
 * application.
 */
val presentationModule = module {
    single { StringResolver(androidContext()) }
    single { AvatarColors(androidContext()) }

    // The chat header's view model; each header view gets its own.
    factory(named("CV_CHAT_HEADER")) { MviViewModel("CV_CHAT_HEADER", ChatHeaderReducer(get())) }

    // Push messages, notifications and realtime.
    single { ChatActivityMonitor() }
    single { AndroidNotifications(androidContext()) }
    // Bound to the NotificationHelper interface, so lookups must ask for NotificationHelper rather
    // than MessagingNotificationHelper.
    single<NotificationHelper> { MessagingNotificationHelper(androidContext(), get(), get(), get()) }
    single { ChatNotificationManager(androidContext(), get(), get(), get()) }
    single { ConversationNotificationManager(androidContext(), get(), get(), get()) }
    factory { AgentReplyPushHandler(get(), get(), get(), get()) }
    factory { ChatEndedPushHandler(get(), get(), get(), get()) }
    factory { InactivityPushHandler(get(), get(), get()) }
    // One shared handler, while the push handlers it may receive are factories built fresh when it
    // is created.
    single { PushMessagingHandler(get(), get(), get(), get()) }
    single { RealtimeAuthUseCase(get(), get()) }
    single { PusherAuthorizer(get()) }
    single { RealtimeEventHandler(get()) }
    // A single, so every caller that connects works on the same realtime service instance.
    single { PusherService(get(), get(), get()) }
    factory { RealtimeSync(get(), get()) }
}
