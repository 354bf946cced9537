/*
 * Turns Glide's callback-based image load into a suspend call. loadImage suspends a cancellable
 * coroutine and starts the load into the view. The request listener then resumes the coroutine
 * normally when the drawable is ready, or with an exception when the load fails. Both callbacks
 * return false, so Glide still puts the result on the view itself.
 */
package com.dranetor.fifa.advertisement

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object GlideManager {
    /**
     * Loads the image into the view and returns once it is shown; a failed load throws.
     */
    suspend fun loadImage(context: Context, url: String, imageView: ImageView) {
        suspendCancellableCoroutine<Unit> { continuation ->
            Glide.with(context).load(url).listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    // A null GlideException is replaced by one built from the URL, so the caller
                    // gets a throwable either way.
                    continuation.resumeWithException(e ?: GlideException(url))
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    continuation.resume(Unit)
                    return false
                }
            }).into(imageView)
        }
    }
}
