/*
 * Narrows Glide's RequestOptions so that each chained option setter returns BitmapRequestOptions
 * instead of the base type, letting callers keep chaining without casts. Each override delegates
 * to the superclass and casts what it returns. GlideRequestManager stores its default options as
 * this type, wrapping any other RequestOptions with apply.
 */
package com.vallalor.tti.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Final, so no subclass can change what these casts return.
 */
public final class BitmapRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    @Override
    public BitmapRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        // The cast assumes the superclass returns this object or a copy made by clone;
        // Object.clone keeps the runtime class, so a copy is still a BitmapRequestOptions, but a
        // superclass method that built a fresh base RequestOptions would make this throw
        // ClassCastException.
        return (BitmapRequestOptions) super.transform(transformation);
    }

    @Override
    public BitmapRequestOptions useAnimationPool(boolean flag) {
        return (BitmapRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public BitmapRequestOptions apply(BaseRequestOptions<?> options) {
        // Merges the settings of options, which may be any RequestOptions subtype, into the
        // result; GlideRequestManager uses this to convert other options to this type.
        return (BitmapRequestOptions) super.apply(options);
    }

    @Override
    public BitmapRequestOptions centerCrop() {
        return (BitmapRequestOptions) super.centerCrop();
    }

    @Override
    public BitmapRequestOptions clone() {
        return (BitmapRequestOptions) super.clone();
    }

    @Override
    public BitmapRequestOptions decode(Class<?> resourceClass) {
        return (BitmapRequestOptions) super.decode(resourceClass);
    }

    @Override
    public BitmapRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (BitmapRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public BitmapRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (BitmapRequestOptions) super.downsample(strategy);
    }

    @Override
    public BitmapRequestOptions lock() {
        // Returns this rather than casting the superclass result, so the caller always gets back
        // the same instance it called lock on.
        super.lock();
        return this;
    }

    @Override
    public BitmapRequestOptions optionalCenterCrop() {
        return (BitmapRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public BitmapRequestOptions optionalCenterInside() {
        return (BitmapRequestOptions) super.optionalCenterInside();
    }

    @Override
    public BitmapRequestOptions optionalCircleCrop() {
        return (BitmapRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public BitmapRequestOptions override(int width, int height) {
        return (BitmapRequestOptions) super.override(width, height);
    }

    @Override
    public BitmapRequestOptions priority(com.bumptech.glide.Priority priority) {
        return (BitmapRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> BitmapRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (BitmapRequestOptions) super.set(option, value);
    }

    @Override
    public BitmapRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (BitmapRequestOptions) super.signature(key);
    }

    @Override
    public BitmapRequestOptions sizeMultiplier(float multiplier) {
        return (BitmapRequestOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    public BitmapRequestOptions skipMemoryCache(boolean flag) {
        return (BitmapRequestOptions) super.skipMemoryCache(flag);
    }
}
