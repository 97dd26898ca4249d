/*
 * Subclasses bind one item per call, and RecyclerView reuses holders, so bind runs again for each
 * new item. bindAuthorBubble runs exactly one of its two lambdas, chosen by isFollowUp.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.image

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A chat list row bound to one item. */
abstract class BaseViewHolder<T>(containerView: View) : RecyclerView.ViewHolder(containerView) {

    abstract fun bind(event: T)

    /**
     * Only the first row of an author's group shows the avatar and the initial bubble; a
     * follow-up row keeps the avatar's space.
     */
    protected fun View.bindAuthorBubble(isFollowUp: Boolean, followUp: () -> Unit, first: () -> Unit) =
        if (isFollowUp) followUp() else first()
}
