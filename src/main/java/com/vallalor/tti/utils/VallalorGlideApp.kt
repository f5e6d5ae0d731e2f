/*
 * Sets Glide's app-wide default request options to cache all image variants on disk.
 * createRequestOptions runs when Glide applies options, so every request in that process shares
 * one signature made from the current time cut to a Short, which keys the cache per process.
 */
package com.vallalor.tti.utils

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

class VallalorGlideApp : AppGlideModule() {

    private fun createRequestOptions(): RequestOptions =
            RequestOptions().signature(ObjectKey(System.currentTimeMillis().toShort()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
        builder.setDefaultRequestOptions(createRequestOptions())
    }

}
