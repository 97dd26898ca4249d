/*
 * Shows the attach and send buttons and applies the latest form state to them each time render is
 * called.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.melvinia.beacon.ui.R

/** The reply screen's actions: attach a file (picked for request 1009) and send. */
internal class ReplyBottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val attach = Button(context).apply { setText(R.string.hs_beacon_attach) }
    private val send = Button(context).apply { setText(R.string.hs_beacon_send) }

    init {
        addView(attach)
        addView(send)
    }

    /**
     * Each call replaces both click listeners, so the newest callbacks win.
     */
    fun render(allowAttachments: Boolean, maxReached: Boolean, formValid: Boolean, onAttach: () -> Unit, onSend: () -> Unit) {
        attach.visibility = if (allowAttachments) View.VISIBLE else View.GONE
        attach.isEnabled = !maxReached
        // onAttach runs before the picker opens; the context must be an Activity, which receives
        // the chosen file in onActivityResult under request 1009.
        attach.setOnClickListener {
            onAttach()
            (context as Activity).startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 1009)
        }
        send.isEnabled = formValid
        send.setOnClickListener { onSend() }
    }
}
