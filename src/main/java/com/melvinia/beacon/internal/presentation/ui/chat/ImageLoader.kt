/*
 * Both public loaders forward to load and differ only in the cache flag. load calls onLoading at
 * once, then hands Glide a view target. When the image is ready or fails, the target first lets
 * its base class set the drawable and only then calls onHide or onError.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads a chat image into its view: onLoading first, then onHide once it shows or onError when
 * it fails. The fresh load bypasses Glide's caches; the cached one may answer from them.
 */
internal class ImageLoader(private val imageView: ImageView) {

    fun loadImage(imageId: String, onHide: () -> Unit, onError: () -> Unit, onLoading: () -> Unit) =
        load(imageId, true, onHide, onError, onLoading)

    fun loadCachedImage(image: String, onHide: () -> Unit, onError: () -> Unit, onLoading: () -> Unit) =
        load(image, false, onHide, onError, onLoading)

    /**
     * skipCache true turns off the memory cache and disk caching (NONE); false keeps the memory
     * cache on and lets AUTOMATIC choose what to store on disk.
     */
    private fun load(url: String, skipCache: Boolean, onHide: () -> Unit, onError: () -> Unit, onLoading: () -> Unit) {
        onLoading()
        // Glide.with(imageView) ties the request to the view's lifecycle.
        Glide.with(imageView).load(url)
            .skipMemoryCache(skipCache)
            .diskCacheStrategy(if (skipCache) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
            .into(object : DrawableImageViewTarget(imageView) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    super.onResourceReady(resource, transition)
                    onHide()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    onError()
                }
            })
    }
}
