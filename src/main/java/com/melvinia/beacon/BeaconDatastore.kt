/*
 * Declares the shared SDK state that the API clients read. For example, CoreApiClient takes
 * beaconId and installId from it to build its requests. It groups the raw config and its overrides
 * with derived read-only views, user identity fields, custom attributes, per-feature override
 * flags, suggestions, a contact-form draft and a logging switch. It also declares operations to
 * log in, log out, set initial values and clear parts of that state.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

interface BeaconDatastore {
    // Config
    var config: BeaconConfigApi
    var beaconConfigOverrides: BeaconConfigOverrides

    /**
     * This view is read-only; the implementation derives it from config and beaconConfigOverrides
     * rather than having it assigned.
     */
    val configWithOverrides: BeaconConfigApi
    val displayOptions: DisplayConfigApi
    val contactFormOptions: ContactFormConfigApi
    val authType: BeaconAuthType
    val companyName: String
    val chatConfig: ChatConfigApi

    // Authentication
    var email: String
    var name: String
    var appId: String
    var pushToken: String
    var company: String
    var jobTitle: String
    var avatar: String
    /**
     * CoreApiClient puts this into the suggestions URL and sends it with search and article
     * requests, so it decides which beacon's docs are fetched.
     */
    var beaconId: String
    var signature: String
    /**
     * Sent as part of each article-detail request by CoreApiClient.
     */
    var installId: String
    var pushTokenRegistered: Boolean
    var showPrefilledCustomFields: Boolean
    var preFilledForm: PreFilledForm
    var shouldIdentifyCustomer: Boolean

    // Custom attributes
    var sessionAttributes: MutableMap<String, String>
    var userAttributes: MutableMap<String, String>

    // Beacon Specific
    var isVisitor: Boolean
    var overrideDocsEnabled: Boolean
    var overrideChatEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    var hasPreviousConversations: Boolean

    // SearchEngine
    var suggestionArticles: List<SuggestedArticle>

    // Draft form
    var contactFormDraft: PreFilledForm

    // Logs
    var logsEnabled: Boolean

    val docsEnabled: Boolean
    val chatEnabled: Boolean
    val messagingEnabled: Boolean
    val beaconUser: BeaconUser
    fun userHasEmail(): Boolean
    fun clear()
    fun clearSessionAttributes()
    fun clearPrefilledForm()
    fun clearContactFormDraft()
    fun login(email: String, name: String)
    fun logout()
    fun setInitialValues()
    fun addSpecialAttributes(company: String, jobTitle: String, avatar: String)
}
