/*
 * Shows a message's attachments as rows keyed by attachment key. render adds a row or replaces
 * one; a row's remove button deletes the row and reports its key. attachments lists the uploaded
 * ones still shown, in row order.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.contactform.presentation.Attachment
import app.contactform.presentation.AttachmentData
import app.contactform.presentation.AttachmentItem
import com.melvinia.beacon.ui.R

/** The attachments of a message, one row each: its name (tap opens it) and a remove button. */
internal class AttachmentContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Insertion-ordered, so rows and attachments follow the order of render calls; rendering a key
     * again moves it to the end.
     */
    private val rows = linkedMapOf<String, Pair<AttachmentData, LinearLayout>>()

    init {
        orientation = VERTICAL
    }

    /** The uploaded attachments shown. */
    val attachments: List<Attachment>
        get() = rows.values.mapNotNull { (it.first as? AttachmentData.Uploaded)?.attachment }

    fun render(data: AttachmentData, onClick: (AttachmentItem) -> Unit, onDelete: (String) -> Unit) {
        val key = when (data) {
            is AttachmentData.Uploaded -> data.attachment.key
            is AttachmentData.Failed -> data.key
        }
        // Rendering a key that is already shown replaces its row, e.g. a Failed entry later
        // rendered as Uploaded with the same key.
        rows.remove(key)?.let { removeView(it.second) }
        val row = LinearLayout(context)
        row.addView(TextView(context).apply {
            // Zero width with weight 1 gives the name all the space left beside the button.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            if (data is AttachmentData.Uploaded) {
                text = data.attachment.fileName
                setOnClickListener { onClick(AttachmentItem(data.attachment)) }
            } else {
                text = context.getString(R.string.hs_beacon_attachment_failed)
            }
        })
        row.addView(Button(context).apply {
            text = context.getString(R.string.hs_beacon_attachment_remove)
            // The row leaves the map and the view before onDelete runs, so the callback already
            // finds it gone from attachments.
            setOnClickListener {
                rows.remove(key)
                removeView(row)
                onDelete(key)
            }
        })
        rows[key] = data to row
        addView(row)
    }
}
