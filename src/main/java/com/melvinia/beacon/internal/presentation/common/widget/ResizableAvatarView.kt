/*
 * Shows a circular avatar image loaded from a URL, falling back to initials or hiding the whole
 * view when there is nothing to show. The border settings are read in the constructors and applied
 * to the image in onFinishInflate, once the child layout exists. Fill and text colors come from
 * the injected AvatarColors. Callers use renderOrHide or renderOrInitials, and both pass through
 * render, whose load-failure callback runs the fallback each one chose.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import beacon.sdk.core.di.koin.component.KoinAware
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.RelativeLayout
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.loadImage
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_resizable_avatar.view.*

internal class ResizableAvatarView : RelativeLayout, KoinAware {

  // Read by onFinishInflate, so they must hold their final values before it runs; the attribute
  // constructor sets them before XML inflation triggers it.
  private var borderColor = DEFAULT_BORDER_COLOR
  private var borderWidth = DEFAULT_BORDER_WIDTH

  // Resolved lazily on first use, which is onFinishInflate setting the circle background.
  private val colors: AvatarColors by getKoin().inject()

  // Calls super directly, so no styled attributes are read and the default border color and zero
  // width stay in effect. No inflation follows, so the children are added here.
  constructor(context: Context) : super(context, null) {
    onFinishInflate()
  }

  constructor(
    context: Context,
    attrs: AttributeSet
  ) : this(context, attrs, 0)

  constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr) {
    val typedArray = context.obtainStyledAttributes(
        attrs, R.styleable.hs_beacon_AvatarView, defStyleAttr, 0
    )

    borderColor =
      typedArray.getColor(R.styleable.hs_beacon_AvatarView_hs_beacon_border_color, DEFAULT_BORDER_COLOR)
    borderWidth = typedArray.getDimensionPixelSize(
        R.styleable.hs_beacon_AvatarView_hs_beacon_border_width, DEFAULT_BORDER_WIDTH
    )

    // The typed array must be recycled once both values are read.
    typedArray.recycle()
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // Attaches the children to this layout; avatarImage and avatarInitials can only be used after
    // this call.
    inflate(context, R.layout.hs_beacon_view_resizable_avatar, this)

    avatarImage.setBorderColor(borderColor)
    avatarImage.setBorderWidth(borderWidth)

    gravity = Gravity.CENTER
    avatarImage.setCircleBackgroundColor(colors.backgroundColor)
  }

  fun renderOrHide(imageUrl: String?) {
    // A null, empty or whitespace-only URL skips loading; a failed load also ends in hiding the
    // view.
    if (imageUrl.isNullOrBlank()) {
      renderNoImageOrInitials()
    } else {
      render(imageUrl) { renderNoImageOrInitials() }
    }
  }

  fun renderOrInitials(
    initials: String,
    imageUrl: String?
  ) {
    // The URL wins over initials, which show only when the URL is blank or its load fails.
    // Example: initials "AB" with a null URL shows "AB"; initials " " with URL "" hides the view.
    when {
      !imageUrl.isNullOrBlank() -> render(imageUrl) { renderInitials(initials) }
      initials.isNotBlank() -> renderInitials(initials)
      else -> renderNoImageOrInitials()
    }
  }

  private fun render(
    imageUrl: String?,
    fallback: () -> Unit
  ) {

    // Clears initials left by an earlier render, so only the fallback can show them again.
    avatarInitials.hide()

    avatarImage.loadImage(
        imageUrl,
        object : DrawableImageViewTarget(avatarImage) {

          override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            fallback()
          }

          override fun onResourceReady(
            resource: Drawable,
            transition: Transition<in Drawable>?
          ) {
            super.onResourceReady(resource, transition)
            // Keeps only the loaded image visible once it arrives.
            avatarInitials.hide()
          }
        }
    )
  }

  private fun renderInitials(initials: String) {
    avatarInitials.showOpaque()
    avatarInitials.text = initials
    avatarInitials.setTextColor(colors.textColor)
    // The initials sit over a solid fill of the background color, and the circle background is
    // made transparent.
    avatarImage.setImageDrawable(ColorDrawable(colors.backgroundColor))
    avatarImage.setCircleBackgroundColorResource(android.R.color.transparent)
  }

  private fun renderNoImageOrInitials() {
    // Hides this whole view, not just a child.
    hide()
  }

  companion object {
    private const val DEFAULT_BORDER_COLOR = Color.WHITE
    private const val DEFAULT_BORDER_WIDTH = 0
  }
}
