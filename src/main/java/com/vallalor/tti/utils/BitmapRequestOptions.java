package com.vallalor.tti.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Each override only narrows the return type so that chained calls keep this subclass. The casts
 * assume the base methods return this object or a copy of it.
 */
public final class BitmapRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    @Override
    public BitmapRequestOptions c0(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (BitmapRequestOptions) super.c0(transformation);
    }

    @Override
    public BitmapRequestOptions g0(boolean flag) {
        return (BitmapRequestOptions) super.g0(flag);
    }

    @Override
    public BitmapRequestOptions apply(BaseRequestOptions<?> options) {
        return (BitmapRequestOptions) super.apply(options);
    }

    @Override
    public BitmapRequestOptions c() {
        return (BitmapRequestOptions) super.c();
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

    /**
     * The base return value is dropped and this instance is returned, so the call must change this
     * object in place.
     */
    @Override
    public BitmapRequestOptions N() {
        super.N();
        return this;
    }

    @Override
    public BitmapRequestOptions O() {
        return (BitmapRequestOptions) super.O();
    }

    @Override
    public BitmapRequestOptions P() {
        return (BitmapRequestOptions) super.P();
    }

    @Override
    public BitmapRequestOptions Q() {
        return (BitmapRequestOptions) super.Q();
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
    public BitmapRequestOptions b0(boolean flag) {
        return (BitmapRequestOptions) super.b0(flag);
    }
}
