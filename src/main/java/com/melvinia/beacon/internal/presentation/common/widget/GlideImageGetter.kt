/*
 * Gives Html an empty placeholder for each image and fills it when Glide delivers the image,
 * scaled to fit the text view's width.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads each <img> of an Html text with Glide; the text is laid out again once an image arrives.
 */
internal class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        val holder = LevelListDrawable()
        Glide.with(textView).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // The image fits the view and is never enlarged: a 1200×800 image in a 600 px view
                // becomes 600 wide and, below, 800*600/1200 = 400 high; before layout the view
                // width is 0, so the image keeps its own size.
                val width = minOf(resource.intrinsicWidth, textView.width.takeIf { it > 0 } ?: resource.intrinsicWidth)
                val height = if (resource.intrinsicWidth > 0) resource.intrinsicHeight * width / resource.intrinsicWidth else resource.intrinsicHeight
                resource.setBounds(0, 0, width, height)
                holder.addLevel(1, 1, resource)
                holder.setBounds(0, 0, width, height)
                holder.level = 1
                // Setting the same text again lays it out anew, so the filled placeholder's new
                // bounds are measured.
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        })
        return holder
    }
}
