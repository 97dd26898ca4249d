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

/**
 * One contract for config, identity, custom attributes and drafts; the storage behind it belongs
 * to each implementation.
 */
interface BeaconDatastore {
    // Config
    var config: BeaconConfigApi?
    var beaconConfigOverrides: BeaconConfigOverrides?

    fun getConfigWithOverrides(): BeaconConfigApi
    fun getDisplayOptions(): DisplayConfigApi?
    fun getContactFormOptions(): ContactFormConfigApi?
    fun getAuthType(): BeaconAuthType?
    fun getCompanyName(): String?
    fun getChatConfig(): ChatConfigApi?

    // Authentication
    var email: String?
    var name: String?
    var appId: String?
    var pushToken: String?
    var company: String?
    var jobTitle: String?
    var avatar: String?
    var beaconId: String?
    var signature: String?
    var installId: String?
    var pushTokenRegistered: Boolean
    var showPrefilledCustomFields: Boolean
    var preFilledForm: PreFilledForm?
    var shouldIdentifyCustomer: Boolean

    // Custom attributes
    var sessionAttributes: Map<String, String>?
    var userAttributes: Map<String, String>?

    // Beacon Specific
    var isVisitor: Boolean
    var overrideDocsEnabled: Boolean
    var overrideChatEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    var hasPreviousConversations: Boolean

    // SearchEngine
    var suggestionArticles: List<SuggestedArticle>?

    // Draft form
    var contactFormDraft: PreFilledForm?

    // Logs
    var logsEnabled: Boolean

    fun getDocsEnabled(): Boolean
    fun getChatEnabled(): Boolean
    fun getMessagingEnabled(): Boolean
    fun getBeaconUser(): BeaconUser?
    fun userHasEmail(): Boolean
    fun clear()
    fun clearSessionAttributes()
    fun clearPrefilledForm()
    fun clearContactFormDraft()
    /**
     * Both arguments are nullable, so login can run without a known email or name.
     */
    fun login(email: String?, name: String?)
    fun logout()
    fun setInitialValues()
    /**
     * Each argument is nullable, so callers can pass only the fields they have.
     */
    fun addSpecialAttributes(company: String?, jobTitle: String?, avatar: String?)
}
