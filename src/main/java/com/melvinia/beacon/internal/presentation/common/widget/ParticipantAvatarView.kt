/*
 * Shows one participant as a circular image loaded from a URL, as initials on a solid colour, or
 * hides the whole view. The constructor inflates the layout and reads border colour, border width
 * and initials text size from styled attributes, and onFinishInflate then applies them to the
 * child views. Callers use renderOrHide or renderOrInitials, and both send a non-blank URL to
 * render, whose failed load runs a fallback chosen by the caller. Initials colours come from an
 * AvatarColors that is injected lazily from the Koin root scope.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.extensions.view.dipToPx
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.loadImage
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.ui.R
import de.hdodenhof.circleimageview.CircleImageView
import beacon.sdk.core.di.koin.component.KoinAware

internal class ParticipantAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle),
    KoinAware {

    /**
     * The lazy delegate resolves on first use, and only renderInitials reads it, so Koin must be
     * ready before initials are first drawn.
     */
    private val colors: AvatarColors by getKoin().rootScope.inject()

    /**
     * These fields hold the attribute values between init and onFinishInflate, and the defaults
     * apply when an attribute is absent.
     */
    private var borderColor = DEFAULT_BORDER_COLOR
    private var borderWidth = DEFAULT_BORDER_WIDTH
    private var initialsTextSize = DEFAULT_INITIALS_TEXT_SIZE

    init {
        View.inflate(
            context,
            R.layout.hs_beacon_view_participant_avatar,
            this
        )
        val ta = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_AvatarView,
            defStyle,
            0
        )

        with(ta) {
            borderColor = getColor(
                R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
                DEFAULT_BORDER_COLOR
            )
            borderWidth = getDimensionPixelSize(
                R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
                DEFAULT_BORDER_WIDTH
            )
            initialsTextSize = getDimensionPixelSize(
                R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size,
                DEFAULT_INITIALS_TEXT_SIZE
            )
            // Recycling must come after every read, because the TypedArray can't be used once it
            // is recycled.
            recycle()
        }
    }

    /**
     * Android calls this only when the view is inflated from XML, so a view built in code never
     * applies the border or text size to its children.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inside run the receiver is the CircleImageView, whose properties share these names, so
        // the qualified this is needed to copy this view's values instead of the image's own.
        findAvatarImage().run {
            borderColor = this@ParticipantAvatarView.borderColor
            borderWidth = this@ParticipantAvatarView.borderWidth
        }
        // The attribute value is already in pixels
        findAvatarInitials().setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSize.toFloat())
    }

    /**
     * Both a null or blank URL and a failed load hide the whole view.
     */
    fun renderOrHide(imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            renderNoImageOrInitials()
        } else {
            render(imageUrl, fallback = ::renderNoImageOrInitials)
        }
    }

    /**
     * With initials "AB" and a null URL, this shows "AB". With blank initials and a null URL, it
     * hides the view. With a URL, it loads the image and shows "AB" only if the load fails.
     */
    fun renderOrInitials(initials: String, imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            if (initials.isNotBlank()) {
                renderInitials(initials)
            } else {
                renderNoImageOrInitials()
            }
        } else {
            render(imageUrl) { renderInitials(initials) }
        }
    }

    fun renderInitials(initials: String) {
        findAvatarInitials().showOpaque()
        findAvatarInitials().text = initials
        findAvatarInitials().setTextColor(colors.textColor)
        // The colour drawable replaces any earlier image, so the initials sit on the background
        // colour inside the circle.
        findAvatarImage().setImageDrawable(ColorDrawable(colors.backgroundColor))
    }

    private fun renderNoImageOrInitials() {
        hide()
    }

    private fun render(imageUrl: String, fallback: () -> Unit) {
        findAvatarInitials().hide()
        // Hiding the initials again on success keeps them off the image even if they were shown
        // after the load began.
        findAvatarImage().loadImage(imageUrl, object : DrawableImageViewTarget(findAvatarImage()) {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                // The super call lets the target apply the error drawable before the fallback
                // runs.
                super.onLoadFailed(errorDrawable)
                fallback()
            }

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                super.onResourceReady(resource, transition)
                findAvatarInitials().hide()
            }
        })
    }

    /**
     * Both lookups run on every call and are not cached.
     */
    private fun findAvatarImage() = findViewById<CircleImageView>(R.id.avatarImage)

    private fun findAvatarInitials() = findViewById<TextView>(R.id.avatarInitials)

    companion object {
        private val DEFAULT_INITIALS_TEXT_SIZE = dipToPx(11)
        private const val DEFAULT_BORDER_WIDTH = 0
        private const val DEFAULT_BORDER_COLOR = Color.WHITE
    }
}
