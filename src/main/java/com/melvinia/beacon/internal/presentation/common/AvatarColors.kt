/*
 * Reads the SDK's theme colours once, when the object is built, so views and input fields can
 * share them.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import androidx.core.content.ContextCompat
import com.melvinia.beacon.ui.R

/**
 * The SDK's colour theme (@ColorInt values), read from colour resources.
 */
class AvatarColors(context: Context) {
    val primaryColor = ContextCompat.getColor(context, R.color.hs_beacon_primary)
    val iconColor = ContextCompat.getColor(context, R.color.hs_beacon_icon)
    val textColor = ContextCompat.getColor(context, R.color.hs_beacon_avatar_text)
    val backgroundColor = ContextCompat.getColor(context, R.color.hs_beacon_avatar_background)
    /**
     * initialState and showError's clearing path use this as the focused stroke colour of input
     * fields.
     */
    val activationColor = ContextCompat.getColor(context, R.color.hs_beacon_activation)
    val notificationColor = ContextCompat.getColor(context, R.color.hs_beacon_notification)
}
