/*
 * Declares the chat part of the SDK's Koin graph. The singles are the datastore, one Room database
 * with its DAOs, the session store, ChatState, the API clients and the repositories. They live
 * once per Koin application and hold the chat's shared state. The use cases are factories, so
 * every get builds a new one around those singles. Constructor arguments are resolved by type only
 * when a definition is first requested, so the order of declarations does not matter.
 */
package sdk.beacon.internal.core.common.di

import app.chat.ChatMapper
import app.chat.ChatPreferences
import app.chat.ChatRepository
import app.chat.ChatEnvelopeRepository
import app.chat.ChatSessionStore
import app.chat.IdGenerator
import app.chat.UserRepository
import app.chat.event.AgentAssignmentHandler
import app.chat.event.ChatEmailSubmitter
import app.chat.event.ChatEnvelopeSender
import app.chat.event.ChatEventUploader
import app.chat.event.ChatLimiter
import app.chat.event.ChatSessionStarter
import app.chat.event.ChatStateMachine
import app.chat.event.ChatStateProvider
import app.chat.event.ChatTokenFetcher
import app.chat.event.EndChatUseCase
import app.chat.event.PendingChatChecker
import app.chat.event.ReceiveChatEvents
import app.chat.event.ResetChat
import app.chat.event.SendAttachment
import app.chat.event.SendChatMessage
import app.chat.event.SendSystemMessage
import app.chat.event.TypingIndicatorController
import app.chat.state.ChatState
import app.chat.tracking.ChatTracker
import app.data.api.BeaconApi
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.remote.ChatTokenClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The chat: its store, its API clients and its use cases. */
val chatModule = module {
    single { BeaconInitProvider.initDataStore(androidContext()) }
    // The HTTP client gets a device id interceptor whose argument is resolved from the same Koin
    // by type.
    single { BeaconOkHttpClientBuilder().withDeviceIdInterceptor(DeviceIdInterceptor(get())).build() }
    single { ChatDatabase.create(androidContext()) }
    // Every DAO comes from the one ChatDatabase single, so all of them work on the same database
    // instance.
    single { get<ChatDatabase>().chatEventDao() }
    single { get<ChatDatabase>().attachmentDao() }
    single { get<ChatDatabase>().unfurledMediaDao() }
    single { get<ChatDatabase>().chatEnvelopeDao() }
    single { get<ChatDatabase>().userDao() }
    // Registered under the ChatSessionStore type only, so lookups must ask for ChatSessionStore,
    // not ChatPreferences.
    single<ChatSessionStore> { ChatPreferences(androidContext()) }
    // A single, so every use case that receives ChatState sees the same state. The tests'
    // isAssigned checks after an assignment rely on this.
    single { ChatState(get()) }
    single { ChatTracker() }
    single { IdGenerator() }
    single { ChatMapper() }
    single { ChatApiService.create(get()) }
    single { ChatApiClient(androidContext(), get(), get()) }
    single { ChatTokenClient(get()) }
    single { ChatErrorHandler() }
    single { BeaconApi(get(), get()) }
    single { UserRepository(get(), get()) }
    single { ChatRepository(get(), get(), get(), get(), get(), get(), get()) }
    single { ChatEnvelopeRepository(get(), get(), get(), get(), get()) }
    // From here on, each get returns a new use case. Any state a use case keeps lasts only as long
    // as that instance; shared state must live in the singles above.
    factory { SendChatMessage(get(), get(), get(), get(), get()) }
    factory { SendAttachment(get(), get(), get(), get()) }
    factory { SendSystemMessage(get(), get()) }
    factory { TypingIndicatorController(get()) }
    factory { ReceiveChatEvents(get(), get(), get()) }
    factory { ChatEventUploader(get(), get(), get()) }
    factory { ChatEnvelopeSender(get(), get(), get()) }
    factory { ChatTokenFetcher(get(), get()) }
    factory { EndChatUseCase(get(), get()) }
    factory { ChatLimiter() }
    factory { ChatEmailSubmitter(get(), get()) }
    factory { AgentAssignmentHandler(get(), get(), get(), get()) }
    factory { PendingChatChecker(get(), get()) }
    factory { ChatStateProvider(get(), get(), get(), get(), get()) }
    factory { ChatSessionStarter(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ChatStateMachine(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ResetChat(get(), get(), get(), get()) }
}
