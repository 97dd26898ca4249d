/*
 * One widget renders error, empty, article-error and misconfiguration states. Each public method
 * first sets up the action button or hides it, then calls updateAndShow to fill the title,
 * description and image and make the view visible. Text comes from a StringResolver injected
 * through Koin.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import beacon.sdk.core.di.koin.component.KoinAware
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconErrorView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

  private val stringResolver: StringResolver by inject()

  init {
    inflate(context, R.layout.hs_beacon_view_error, this)
  }

  /**
   * The button shows this text and listener only when onClick is given. With null, the button is
   * hidden and keeps its earlier text and listener.
   */
  private fun setCustomAction(buttonText: String, onClick: (() -> Unit)? = null) {
    findViewById<Button>(R.id.beaconErrorActionButton).apply {
      onClick?.let { action ->
        text = buttonText
        showOpaque()
        setOnClickListener { action() }
      } ?: hide()
    }
  }

  /**
   * Without buttonText, the label falls back to the resolver's retry text.
   */
  private fun setRetry(retry: (() -> Unit)? = null, buttonText: String? = null) {
    setCustomAction(
        buttonText ?: stringResolver.retryText(),
        retry
    )
  }

  private fun updateAndShow(
    title: String,
    description: String,
    imageRes: Int = R.drawable.hs_beacon_error_blocks
  ) {
    findViewById<TextView>(R.id.beaconErrorTitle).apply {
      text = title
      // An empty title hides the title view, while the description is always shown.
      show(title.isNotEmpty())
    }

    findViewById<TextView>(R.id.beaconErrorDescription).apply {
      text = description
      showOpaque()
    }

    // imageRes defaults to the error-blocks drawable unless the caller passes another one.
    findViewById<ImageView>(R.id.beaconErrorImage).setImageResource(imageRes)

    showOpaque()
  }

  fun showArticleDetailError(
    description: String,
    buttonText: String? = null,
    buttonClick: (() -> Unit)? = null
  ) {
    setRetry(buttonClick, buttonText)
    updateAndShow(
        stringResolver.articleErrorTitle(),
        description,
        R.drawable.hs_beacon_ic_article_error
    )
  }

  /**
   * Show an empty view with an optional action button
   */
  fun showEmpty(
    title: String,
    description: String,
    actionButtonText: String = "",
    actionOnClick: (() -> Unit)? = null
  ) {
    setCustomAction(actionButtonText, actionOnClick)

    updateAndShow(
        title,
        description,
        R.drawable.hs_beacon_ic_search_empty
    )
  }

  fun showError(
    error: ViewState.Failure,
    reloadUiState: (() -> Unit)? = null
  ) {
    val exception = error.exception

    // The empty title hides the title view, so only the message resolved from the exception
    // appears.
    setRetry(reloadUiState)

    updateAndShow(
        "",
        stringResolver.errorMessage(exception)
    )
  }

  /**
   * Show an error view with the custom title and description
   */
  fun showError(
    title: String,
    description: String,
    retry: (() -> Unit)? = null
  ) {
    setRetry(retry)

    updateAndShow(
        title,
        description
    )
  }

  fun showMisconfiguredError() {
    // The button is hidden directly here. The misconfigured text goes into the description slot,
    // and the empty title hides the title view.
    findViewById<Button>(R.id.beaconErrorActionButton).hide()

    updateAndShow(
        "",
        stringResolver.misconfiguredTitle(),
        R.drawable.hs_beacon_ic_config_error
    )
  }
}
