/*
 * Request manager that hands out GlideRequestBuilder instances and keeps its default options as
 * BitmapRequestOptions. GlideProvider casts Glide's manager to this type.
 */
package com.vallalor.tti.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class GlideRequestManager extends com.bumptech.glide.RequestManager {
    public GlideRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceType) {
        // Every builder made here gets this manager with its glide and context, so the casts in
        // asBitmap and asDrawable hold as long as the superclass builds through as.
        return new GlideRequestBuilder<>(glide, this, resourceType, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    public GlideRequestBuilder<Drawable> loadString(String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        // Options of any other type are copied onto a new BitmapRequestOptions via apply, so the
        // stored options always have the narrowed type.
        if (options instanceof BitmapRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new BitmapRequestOptions().apply(options));
        }
    }
}
