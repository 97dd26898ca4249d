/*
 * Holds the remote beacon configuration and folds local overrides into it. withOverrides returns a
 * copy, so the received config stays as it was, and invalidBeacon serves as a fully disabled
 * value.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode

enum class BeaconAuthType { BASIC, SECURE }

/**
 * The elvis binds tighter than &&, so each flag becomes remote && (override ?: true). Remote true
 * with override false gives false, remote false with override true stays false, and a null
 * override keeps the remote value. Only these three flags change; companyName and display are
 * copied as they are.
 */
data class BeaconConfigApi(
    val companyName: String,
    val docsEnabled: Boolean,
    val messagingEnabled: Boolean,
    val messaging: BeaconMessagingConfigApi,
    val display: DisplayConfigApi
) {
    /**
     * An override can only turn a feature off: a false override disables it, true or null keeps
     * the remote value.
     */
    fun withOverrides(overrides: BeaconConfigOverrides) = copy(
        docsEnabled = docsEnabled && overrides.docsEnabled ?: true,
        messagingEnabled = messagingEnabled && overrides.messagingEnabled ?: true,
        messaging = messaging.copy(chatEnabled = messaging.chatEnabled && overrides.chatEnabled ?: true)
    )
}

data class BeaconMessagingConfigApi(
    val chatEnabled: Boolean,
    val authType: BeaconAuthType,
    val contactForm: ContactFormConfigApi,
    val chat: ChatConfigApi
)

data class ContactFormConfigApi(val allowAttachments: Boolean, val showName: Boolean, val showSubject: Boolean)

data class ChatConfigApi(val requireEmail: Boolean)

/**
 * An absent focus mode falls back to NEUTRAL.
 */
data class DisplayConfigApi(val focusMode: FocusMode = FocusMode.NEUTRAL)

/**
 * Stands for "no valid config stored": every feature off.
 */
val invalidBeacon = BeaconConfigApi(
    "", false, false,
    BeaconMessagingConfigApi(false, BeaconAuthType.BASIC, ContactFormConfigApi(false, false, false), ChatConfigApi(false)),
    DisplayConfigApi()
)
