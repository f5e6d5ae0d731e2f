/*
 * Static helpers for binding views. loadImage cross-fades an image from a URL into an ImageView
 * through GlideProvider and does nothing for a null URL. setVisible switches between VISIBLE and
 * INVISIBLE, so a hidden view keeps its layout space.
 */
package com.vallalor.tti.utils

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.byoutline.secretsauce.utils.ViewUtils

class ImageViewUtils : ViewUtils() {

    companion object HELPER {

        @JvmStatic
        fun loadImage(view: ImageView, imageUrl: String?) {
            imageUrl?.let {
                GlideProvider.get(view.context).load(imageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(view)
            }
        }

        @JvmStatic
        fun setVisible(view: View?, visible: Boolean) {
            view?.let { view.visibility = if (visible) View.VISIBLE else View.INVISIBLE }
        }

    }

}
