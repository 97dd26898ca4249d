/*
 * Declares the Koin definitions for home, the contact form and conversation replies. API clients,
 * the attachment and link helpers and the draft store are singles; use cases and reducers are
 * factories built fresh per lookup. Some constructors need definitions from chatModule, such as
 * the BeaconApi that LoadMessageFormUseCase takes. This module therefore resolves only in a Koin
 * that also loads chatModule, as defaultConfiguration does.
 */
package sdk.beacon.internal.core.common.di

import app.beacon.sdk.core.domain.usecase.messages.ShowPreviousMessagesUseCase
import app.identify.AttachmentUploader
import app.identify.EmailUpdater
import beacon.sdk.core.impl.domain.home.HomeInitUseCase
import beacon.sdk.core.impl.domain.home.search.SearchArticlesUseCase
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.api.CoreApiClient
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import lib.support.widget.core.domain.usecase.message.LoadMessageFormUseCase
import lib.support.widget.core.domain.usecase.message.SendMessageUseCase
import app.chat.usecase.IdentifyCustomerUseCase
import app.draft.DraftStore
import app.event.listener.RemoteSync
import app.identify.GetConversationThreadsUseCase
import app.identify.GetConversationUseCase
import app.identify.MarkConversationThreadAsReadUseCase
import app.identify.MessageSender
import beacon.internal.core.app.presentation.reducer.attachment.AttachmentReducer
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.presentation.mvi.base.BeaconViewModel
import com.melvinia.beacon.internal.presentation.mvi.base.MviViewModel
import com.melvinia.beacon.internal.presentation.ui.conversation.reply.BeaconComposeReplyReducer
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Home, contact form and replies: their API clients, use cases and reducers. */
val messagingModule = module {
    // The BeaconApiService is created inline from a resolved dependency and is not registered
    // itself, so nothing else can get that instance from Koin.
    single { CoreApiClient(get(), BeaconApiService.create(get())) }
    single { ApiClient(get(), get()) }
    // A single, so the attachments SendMessageUseCase clears after a send are those of the one
    // shared helper.
    single { AttachmentHelper(androidContext()) }
    single { ExternalLinkHandler(androidContext()) }
    factory { AttachmentUploader(get()) }
    factory { ShowPreviousMessagesUseCase(get(), get()) }
    factory { EmailUpdater(get(), get()) }
    factory { HomeInitUseCase(get(), get(), get(), get(), get()) }
    factory { SearchArticlesUseCase(get()) }
    factory { LoadMessageFormUseCase(get(), get(), get()) }
    factory { SendMessageUseCase(get(), get(), get(), get()) }
    factory { HomeReducer(get(), get(), get(), get()) }
    factory { SendMessageReducer(get(), get(), get(), get()) }
    // MoshiParser is passed as the object itself, not resolved from Koin.
    single { DraftStore(androidContext(), MoshiParser) }
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { RemoteSync(get(), get()) }
    factory { MessageSender(get(), get(), get(), get(), get(), get()) }
    factory { GetConversationUseCase(get()) }
    factory { GetConversationThreadsUseCase(get()) }
    factory { MarkConversationThreadAsReadUseCase(get()) }
    factory { AttachmentReducer(get()) }
    // Registered as a view model under both the name "compose_reply" and the type MviViewModel,
    // and a lookup needs both. The reducer is built inside the definition, so each view model gets
    // its own.
    viewModel<MviViewModel>(named("compose_reply")) { BeaconViewModel(BeaconComposeReplyReducer(get(), get(), get(), get())) }
}
