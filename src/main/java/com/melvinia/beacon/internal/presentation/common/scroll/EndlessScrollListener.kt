package com.melvinia.beacon.internal.presentation.common.scroll

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal abstract class EndlessScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    /*
        The minimum amount of items to have below your current scroll position before loading more.
     */
    private val visibleThreshold = 3

    // The current offset index of data you have loaded; starts at startPage, as after reset()
    private var currentPage = 1

    // Whether a page load is in progress
    private var isLoading = false
    private var active = true
    private var enabled = true

    /*
        The starting page index
     */
    private val startPage = 1

    fun onLoadFinished() {
        isLoading = false
    }

    /*
        Callback method to be invoked when the list should be loaded more.
        totalItemsCount - The current number of items in the layoutManager. You can use this to load more data.
    */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Unlike setEnabled(false), this also clears active, which only reset() restores.
     */
    fun disable() {
        this.active = false
        this.isLoading = false
        this.enabled = false
    }

    /**
     * The next load after a reset asks for page startPage + 1.
     */
    fun reset() {
        this.currentPage = startPage
        this.active = true
        this.isLoading = false
        this.enabled = true
    }

    override fun onScrolled(
        view: RecyclerView,
        dx: Int,
        dy: Int
    ) {
        if (!active || !enabled) return
        if (isLoading) return

        val totalItemCount: Int = view.adapter?.itemCount ?: return
        val layoutItemCount: Int = layoutManager.itemCount

        val lastVisibleItemPosition: Int = layoutManager.findLastVisibleItemPosition()

        // Loads once the last visible item is within visibleThreshold of the end and the adapter
        // holds more than three items. For example, with 20 items, position 17 gives 20 > 20 (no
        // load) and position 18 gives 21 > 20 (load).
        if ((lastVisibleItemPosition + visibleThreshold) > layoutItemCount && totalItemCount > visibleThreshold) {
            currentPage++
            onLoadMore(currentPage, layoutItemCount, view)
            // Set after onLoadMore returns and held until onLoadFinished(), so later scroll events
            // can't request the same page again. onLoadFinished() must come after onLoadMore
            // returns.
            isLoading = true
        }
    }
}
