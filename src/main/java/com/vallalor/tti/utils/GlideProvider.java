/*
 * Fetches Glide's request manager for a context, cast to GlideRequestManager.
 */
package com.vallalor.tti.utils;

import android.content.Context;

public final class GlideProvider {
    public static GlideRequestManager get(Context context) {
        return (GlideRequestManager) com.bumptech.glide.Glide.with(context);
    }
}
