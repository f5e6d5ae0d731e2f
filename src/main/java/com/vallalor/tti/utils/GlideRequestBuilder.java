/*
 * Narrows Glide's RequestBuilder so every chained call returns GlideRequestBuilder with its
 * transcode type intact, letting calls such as load, override and listener chain without casts.
 * Instances come from GlideRequestManager.as, and the package-private constructor keeps creation
 * inside this package.
 */
package com.vallalor.tti.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.request.BaseRequestOptions;

public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only code in this package, such as GlideRequestManager.as, can create
     * one; clazz is the type the finished request delivers.
     */
    GlideRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> clazz, Context context) {
        super(glide, requestManager, clazz, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        // Each override casts to the raw GlideRequestBuilder, an unchecked conversion back to this
        // type argument; it holds only while the superclass returns this builder or a clone of it,
        // since a plain RequestBuilder would throw ClassCastException here.
        return (GlideRequestBuilder) super.apply(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Gives an independent builder to configure differently; the cast depends on the copy
        // keeping this subclass as its runtime class.
        return (GlideRequestBuilder) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideRequestBuilder) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestBuilder) super.downsample(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        // Accepts any model object and returns the builder for further options.
        return (GlideRequestBuilder) super.load(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String model) {
        // Chosen at compile time for String arguments, so it is overridden separately from
        // load(Object) to keep the narrowed return type.
        return (GlideRequestBuilder) super.load(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> lock() {
        // Returns this directly instead of casting, so the locked builder is the same instance the
        // caller holds.
        super.lock();
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (GlideRequestBuilder) super.optionalCircleCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        return (GlideRequestBuilder) super.override(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(com.bumptech.glide.Priority priority) {
        return (GlideRequestBuilder) super.priority(priority);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (GlideRequestBuilder) super.set(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
        return (GlideRequestBuilder) super.signature(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float multiplier) {
        return (GlideRequestBuilder) super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (GlideRequestBuilder) super.skipMemoryCache(flag);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideRequestBuilder) super.transform(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transition(com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // The wildcard bound makes the compiler require transition options that handle
        // TranscodeType or a supertype of it.
        return (GlideRequestBuilder) super.transition(transitionOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequestBuilder) super.useAnimationPool(flag);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder) super.listener(listener);
    }
}
