/*
 * Persists the SDK's user identity, session data, remote configuration and local overrides in one
 * private SharedPreferences file. Each property reads from or writes to prefs on every access,
 * with no in-memory cache. Structured values are stored as strings from MoshiParser adapters and
 * parsed back on each read. A missing or blank key falls back to an empty or invalid default.
 * Identity setters go through saveBeaconUserString, which also raises shouldIdentifyCustomer.
 * Flags such as docsEnabled or authType come from configWithOverrides, which merges the stored
 * config with the stored overrides on each read. Construction assigns an install id if none
 * exists, then runs the SDK version check.
 */
package com.melvinia.beacon.internal.core.data

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.BeaconParser
import com.melvinia.beacon.internal.core.extensions.getStringOrDefault
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.URLValidator
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import com.melvinia.beacon.model.emptyPreFilledForm
import timber.log.Timber
import java.util.HashMap
import java.util.UUID

/**
 * The constructor collaborators have defaults, so callers need only a Context. Other callers can
 * pass their own cleaner, validator or upgrade callback.
 */
class BeaconPreferences internal constructor(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeMapCleaner = SessionAttributeMapCleaner(),
    private val beaconSpecialAttributesValidator: BeaconSpecialAttributesValidator =
        BeaconSpecialAttributesValidator(URLValidator()),
    private val sdkUpgradeCallback: SdkUpgradeCallback = DropConfigSdkUpgradeCallback()
) : BeaconDatastore {

    /**
     * Every key below lives in this one file, so clear() wipes all of them, SDK_VERSION and CONFIG
     * included.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_FILENAME,
        Context.MODE_PRIVATE
    )

    // <editor-fold desc="constants">
    companion object {
        private const val PREFS_FILENAME = "com.melvinia.beacon.prefs"
    }

    /**
     * These key strings are the on-disk identity of each value. Renaming one leaves data saved
     * under the old key unreadable to the matching property.
     */
    private val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
    private val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
    private val EMAIL = "com.melvinia.beacon.EMAIL"
    private val NAME = "com.melvinia.beacon.NAME"
    private val COMPANY = "com.melvinia.beacon.COMPANY"
    private val JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
    private val AVATAR = "com.melvinia.beacon.AVATAR"
    private val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
    private val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
    private val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
    private val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    private val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
    private val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
    private val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
    private val APP_ID = "com.melvinia.beacon.APP_ID"
    private val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
    private val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
    private val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
    private val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
    private val CONFIG = "com.melvinia.beacon.CONFIG"
    /**
     * The stored key string differs from the constant's name. Existing data is filed under the
     * string, not the name.
     */
    private val ARTICLE_SUGGESTION_OVERRIDES =
        "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
    private val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
    private val HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
    private val SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"
    // </editor-fold>

    private val parser: BeaconParser = MoshiParser

    /**
     * Order matters here. installId is filled first, then the upgrade check runs and may call
     * sdkUpgradeCallback with this instance, which can already read and write prefs.
     */
    init {
        setInitialValues()
        handleSdkUpgrade()
    }

    /**
     * Hands SdkVersionChecker the stored version, the current one, and a block that calls
     * sdkUpgradeCallback.onUpgrade. Afterwards the stored version is always overwritten with the
     * current one, so the next construction compares against it.
     */
    private fun handleSdkUpgrade() {
        val currentVersion = SdkVersion("2.1.2")
        SdkVersionChecker(sdkVersion, currentVersion) {
            sdkUpgradeCallback.onUpgrade(this)
        }

        sdkVersion = currentVersion
    }

    /**
     * Reads fall back to SdkVersion.DEFAULT when nothing is stored, as on a fresh install or after
     * clear().
     */
    private var sdkVersion: SdkVersion
        get() = SdkVersion(prefs.getStringOrDefault(SDK_VERSION, SdkVersion.DEFAULT.value))
        set(value) {
            prefs.edit().putString(SDK_VERSION, value.value).apply()
        }

    /**
     * Every identity write goes through here, so the flag asking for the customer to be identified
     * again is raised along with the saved value.
     */
    private fun saveBeaconUserString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
        customerDataChanged()
    }

    private fun customerDataChanged() {
        shouldIdentifyCustomer = true
    }

    override var beaconId: String
        get() = prefs.getStringOrEmpty(BEACON_ID)
        set(value) = prefs.edit().putString(BEACON_ID, value).apply()

    override var email: String
        get() = prefs.getStringOrEmpty(EMAIL)
        set(value) {
            // There are three cases. An empty value removes the key without raising
            // shouldIdentifyCustomer. A value passing isValidEmail is saved and raises it.
            // Anything else is only logged, leaving the previous email in place.
            when {
                value.isEmpty() -> {
                    prefs.edit().remove(EMAIL).apply()
                    Timber.w("Email is empty so removing")
                }
                value.isValidEmail() -> {
                    saveBeaconUserString(EMAIL, value)
                }
                else -> Timber.w("Email: $value *not* saved as was invalid")
            }
        }

    override var name: String
        get() = prefs.getStringOrEmpty(NAME)
        set(value) {
            saveBeaconUserString(NAME, value)
        }

    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(HAS_PREVIOUS_CONVERSATIONS, false)
        set(hasConversations) {
            prefs.edit().putBoolean(HAS_PREVIOUS_CONVERSATIONS, hasConversations).apply()
        }

    override var company: String
        get() = prefs.getStringOrEmpty(COMPANY)
        set(value) {
            saveBeaconUserString(COMPANY, value)
        }

    override var jobTitle: String
        get() = prefs.getStringOrEmpty(JOB_TITLE)
        set(value) {
            saveBeaconUserString(JOB_TITLE, value)
        }

    override var avatar: String
        get() = prefs.getStringOrEmpty(AVATAR)
        set(value) {
            saveBeaconUserString(AVATAR, value)
        }

    /**
     * Defaults to true, so a user counts as a visitor until login() sets it false.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(IS_VISITOR, true)
        set(value) {
            prefs.edit().putBoolean(IS_VISITOR, value).apply()
        }

    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, true)
        set(value) {
            prefs.edit().putBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, value).apply()
        }

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(LOGS_ENABLED, value).apply()
        }

    /**
     * docsEnabled, messagingEnabled and chatEnabled reflect the merged config. The override
     * properties below expose only the local override values.
     */
    override val docsEnabled: Boolean
        get() = configWithOverrides.docsEnabled

    override val messagingEnabled: Boolean
        get() = configWithOverrides.messagingEnabled

    override val chatEnabled: Boolean
        get() = configWithOverrides.messaging.chatEnabled

    /**
     * A null field in the stored overrides means no override and reads as true. Setting one
     * re-reads the whole overrides object, copies it with that single field changed, and writes it
     * all back. For example, setting false on an empty overrides object stores an object whose
     * only non-null field is that one.
     */
    override var overrideMessagingEnabled: Boolean
        get() = beaconConfigOverrides.messagingEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(messagingEnabled = value)
        }

    override var overrideChatEnabled: Boolean
        get() = beaconConfigOverrides.chatEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(chatEnabled = value)
        }

    override var overrideDocsEnabled: Boolean
        get() = beaconConfigOverrides.docsEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(docsEnabled = value)
        }

    override var signature: String
        get() = prefs.getStringOrEmpty(SIGNATURE)
        set(value) {
            prefs.edit().putString(SIGNATURE, value).apply()
        }

    override var installId: String
        get() = prefs.getStringOrEmpty(INSTALL_ID)
        set(value) {
            prefs.edit().putString(INSTALL_ID, value).apply()
        }

    override val authType: BeaconAuthType
        get() = configWithOverrides.messaging.authType

    /**
     * saveBeaconUserString raises this flag, and nothing in this class lowers it. It stays true
     * until it is set false from outside.
     */
    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) {
            prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()
        }

    /**
     * Blank or missing storage yields an empty map. The result is a fresh mutable copy, so edits
     * to it are not saved until the map is assigned back, which also raises
     * shouldIdentifyCustomer.
     */
    override var userAttributes: MutableMap<String, String>
        get() = (prefs.getStringOrEmpty(USER_ATTRIBUTES)
            .takeIf { it.isNotBlank() }
            ?.let {
                MoshiParser.adapter(Map::class.java, String::class.java, String::class.java)
                    .fromJson(it) as Map<String, String>?
            }
            ?: emptyMap())
            .toMutableMap()

        set(value) {
            val json = MoshiParser.adapter(Map::class.java, String::class.java, String::class.java).toJson(value)
            saveBeaconUserString(USER_ATTRIBUTES, json)
        }

    override var sessionAttributes: MutableMap<String, String>
        get() = (prefs.getStringOrEmpty(SESSION_ATTRIBUTES)
            .takeIf { it.isNotBlank() }
            ?.let {
                MoshiParser.adapter(Map::class.java, String::class.java, String::class.java)
                    .fromJson(it) as Map<String, String>?
            }
            ?: emptyMap())
            .toMutableMap()
        set(value) {
            // Session attributes pass through sessionAttributeMapCleaner before storage. Unlike
            // user attributes, they do not raise shouldIdentifyCustomer.
            val cleanedAttributes = sessionAttributeMapCleaner.clean(value)
            val json = MoshiParser.adapter(Map::class.java, String::class.java, String::class.java)
                .toJson(cleanedAttributes)
            prefs.edit().putString(SESSION_ATTRIBUTES, json).apply()
        }

    /**
     * Missing or blank storage returns emptyPreFilledForm(), the same value that
     * clearPrefilledForm() writes.
     */
    override var preFilledForm: PreFilledForm
        get() = prefs.getStringOrEmpty(PREFILL_FORM)
            .takeIf { it.isNotBlank() }
            ?.let { MoshiParser.adapter(PreFilledForm::class.java).fromJson(it) }
            ?: emptyPreFilledForm()
        set(value) {
            prefs.edit().putString(PREFILL_FORM, MoshiParser.adapter(PreFilledForm::class.java).toJson(value)).apply()
        }

    override var beaconConfigOverrides: BeaconConfigOverrides
        get() = prefs.getStringOrEmpty(CONFIG_OVERRIDES)
            .takeIf { it.isNotBlank() }
            ?.let { MoshiParser.adapter(BeaconConfigOverrides::class.java).fromJson(it) }
            ?: emptyBeaconConfigOverrides()
        set(value) {
            prefs.edit()
                .putString(CONFIG_OVERRIDES, MoshiParser.adapter(BeaconConfigOverrides::class.java).toJson(value))
                .apply()
        }

    override val contactFormOptions: ContactFormConfigApi
        get() = configWithOverrides.messaging.contactForm

    override val chatConfig: ChatConfigApi
        get() = configWithOverrides.messaging.chat

    override val displayOptions: DisplayConfigApi
        get() = configWithOverrides.display

    override var appId: String
        get() = prefs.getStringOrEmpty(APP_ID)
        set(value) {
            prefs.edit().putString(APP_ID, value).apply()
        }

    /**
     * Reads companyName from the raw config, not from configWithOverrides.
     */
    override val companyName: String
        get() = config.companyName

    override var pushToken: String
        get() = prefs.getStringOrEmpty(PUSH_TOKEN)
        set(value) {
            prefs.edit().putString(PUSH_TOKEN, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()
        }

    /**
     * Stored as the output of a list adapter for SuggestedArticle. Blank or missing storage gives
     * an empty list.
     */
    override var suggestionArticles: List<SuggestedArticle>
        get() = prefs.getStringOrEmpty(ARTICLE_SUGGESTION_OVERRIDES)
            .takeIf { it.isNotBlank() }
            ?.let {
                MoshiParser.adapter(List::class.java, SuggestedArticle::class.java)
                    .fromJson(it) as List<SuggestedArticle>?
            }
            ?: emptyList()
        set(value) {
            prefs.edit()
                .putString(
                    ARTICLE_SUGGESTION_OVERRIDES,
                    MoshiParser.adapter(List::class.java, SuggestedArticle::class.java).toJson(value)
                )
                .apply()
        }

    override var contactFormDraft: PreFilledForm
        get() = prefs.getStringOrEmpty(SAVED_CONTACT_FORM_DRAFT)
            .takeIf { it.isNotBlank() }
            ?.let { MoshiParser.adapter(PreFilledForm::class.java).fromJson(it) }
            ?: emptyPreFilledForm()
        set(value) {
            prefs.edit()
                .putString(SAVED_CONTACT_FORM_DRAFT, MoshiParser.adapter(PreFilledForm::class.java).toJson(value))
                .apply()
        }

    /**
     * Generates a random UUID only when installId is empty, so repeated calls keep the existing
     * id. clear() and logout() empty it first to force a new one.
     */
    override fun setInitialValues() {
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    override fun userHasEmail(): Boolean = email.isNotEmpty()

    /**
     * isVisitor is set false before the email setter runs, so it stays false even when the email
     * is rejected as invalid. The name is saved unconditionally, which raises
     * shouldIdentifyCustomer.
     */
    override fun login(email: String, name: String) {
        isVisitor = false
        this.name = name
        this.email = email
    }

    /**
     * Each of the three values is saved separately, and only when its own check passes. A rejected
     * value leaves the stored one unchanged while the others still update.
     */
    override fun addSpecialAttributes(company: String, jobTitle: String, avatar: String) {
        val result = beaconSpecialAttributesValidator.validateAttributes(
            company,
            jobTitle,
            avatar
        )

        if (result.isCompanyValid()) {
            this.company = company
        }

        if (result.isJobTitleValid()) {
            this.jobTitle = jobTitle
        }

        if (result.isAvatarURLValid()) {
            this.avatar = avatar
        }
    }

    /**
     * Missing or blank storage yields invalidBeacon. This setter uses commit(), which writes
     * synchronously. The other setters use apply(), which updates memory at once and queues the
     * disk write.
     */
    override var config: BeaconConfigApi
        get() = prefs.getStringOrEmpty(CONFIG)
            .takeIf { it.isNotBlank() }
            ?.let { MoshiParser.adapter(BeaconConfigApi::class.java).fromJson(it) }
            ?: invalidBeacon
        set(value) {
            prefs.edit().putString(CONFIG, MoshiParser.adapter(BeaconConfigApi::class.java).toJson(value)).commit()
        }

    /**
     * Recomputed on every read by parsing both config and overrides from prefs. Each derived
     * property, such as docsEnabled or authType, repeats that parse.
     */
    override val configWithOverrides: BeaconConfigApi
        get() = config.withOverrides(beaconConfigOverrides)

    override val beaconUser: BeaconUser
        get() = BeaconUser(name, email, company, jobTitle, avatar, userAttributes)

    /**
     * commit() finishes the wipe before setInitialValues writes a new installId. This also erases
     * the stored SDK version, config and overrides.
     */
    override fun clear() {
        prefs.edit().clear().commit()
        setInitialValues()
    }

    /**
     * The empty email removes its key, while the other identity setters store empty strings and
     * raise shouldIdentifyCustomer. installId is emptied so that setInitialValues issues a new
     * UUID. beaconId, appId, config, overrides, logsEnabled and showPrefilledCustomFields are left
     * as they were.
     */
    override fun logout() {
        email = ""
        signature = ""
        name = ""
        company = ""
        jobTitle = ""
        avatar = ""
        userAttributes = HashMap()
        clearSessionAttributes()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = emptyPreFilledForm()
        contactFormDraft = emptyPreFilledForm()
        isVisitor = true
        installId = ""
        hasPreviousConversations = false

        setInitialValues()
    }

    override fun clearContactFormDraft() {
        contactFormDraft = emptyPreFilledForm()
    }

    override fun clearPrefilledForm() {
        preFilledForm = emptyPreFilledForm()
    }

    /**
     * Goes through the sessionAttributes setter, so the empty map passes through
     * sessionAttributeMapCleaner before it is saved.
     */
    override fun clearSessionAttributes() {
        sessionAttributes = HashMap()
    }
}
