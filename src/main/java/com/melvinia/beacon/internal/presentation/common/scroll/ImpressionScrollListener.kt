/*
 * Reports each list item once, the first time it is completely visible after a scroll, by calling
 * onError with its position and key. Subclasses supply each key and say which positions to skip.
 * Keys already reported stay in seenKeys for the lifetime of the listener.
 */
package com.melvinia.beacon.internal.presentation.common.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal abstract class ImpressionScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener(), ErrorCallback {

    private val seenKeys: MutableSet<String> = mutableSetOf()

    abstract fun keyFor(position: Int): String

    abstract fun isIgnored(position: Int): Boolean

    override fun onScrolled(
        view: RecyclerView,
        dx: Int,
        dy: Int
    ) {
        val itemCount = layoutManager.itemCount
        if (itemCount == 0) return

        val firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lastVisibleIndex = layoutManager.findLastCompletelyVisibleItemPosition()
        val totalItemsIndex = layoutManager.itemCount - 1

        for (index in firstVisibleIndex..lastVisibleIndex) {
            // The completely-visible lookups return -1 when no item fits fully on screen, so that
            // position is skipped.
            val ignore = index == -1 || index > totalItemsIndex
            if (ignore || isIgnored(index)) continue

            val key = keyFor(index)
            // Blank keys are never reported, and add returns false for a repeated key, so each key
            // fires once.
            if (key.isNotBlank() && seenKeys.add(key)) {
                onError(index, key)
            }
        }
    }
}
