/*
 * Shows a bottom sheet offering search and talk cards, with a feedback text. Content is inflated
 * at construction, while strings and icon tints are applied in onCreate, which the dialog runs
 * before first display. show registers the callbacks and then displays the sheet; a card click
 * runs the caller's handler and then dismisses.
 */
package com.melvinia.beacon.internal.presentation.common.widget.rating

import beacon.sdk.core.di.koin.component.KoinAware
import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.view.tint
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_rating_bar_negative.*

internal class RatingNegativeBottomDialog(context: Context) : BottomSheetDialog(
    context,
    R.style.hs_beacon_BottomSheetDialog
), KoinAware {

  // Both are resolved lazily, on first use in onCreate.
  private val stringResolver: StringResolver by getKoin().inject()
  private val colors: AvatarColors by getKoin().inject()

  init {
    // Inflated with no parent and set as the dialog content; the view lookups in applyStrings and
    // applyColors find their views there.
    View.inflate(context, R.layout.hs_beacon_view_rating_bar_negative, null)
        .also { setContentView(it) }
  }

  private fun applyColors() {
    escalationSearchIcon.tint(colors, true)
    escalationTalkIcon.tint(colors, true)
  }

  private fun applyStrings() {
    // Each call inside the block is a StringResolver method.
    stringResolver.apply {
      escalationTitle.text = title()
      escalationCardSearchTitle.text = cardSearchTitle()
      escalationCardSearchMessage.text = cardSearchMessage()
      escalationCardTalkTitle.text = cardTalkTitle()
      escalationCardTalkMessage.text = cardTalkMessage()
      hs_beacon_feedbackText.text = feedbackText()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    applyStrings()
    applyColors()
  }

  fun show(
    onSearchClick: (View) -> Unit,
    onTalkClick: (View) -> Unit,
    onCancelListener: (() -> Unit)? = null
  ) {
    // Back, a touch outside and a swipe down cancel the sheet; a card click only dismisses it, so
    // the callback runs once, and only on a cancel.
    setOnCancelListener { onCancelListener?.invoke() }
    // Listeners are set again on every show call, replacing earlier ones.
    escalationCardSearch.setOnClickListener { onSectionClicked(it, onSearchClick) }
    escalationCardTalk.setOnClickListener { onSectionClicked(it, onTalkClick) }
    show()
  }

  private fun onSectionClicked(
    view: View,
    onClick: ((View) -> Unit)?
  ) {
    // The handler gets the clicked card view and runs before the sheet is dismissed.
    onClick?.invoke(view)
    dismiss()
  }
}
