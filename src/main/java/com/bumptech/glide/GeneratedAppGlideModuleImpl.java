package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.vallalor.tti.utils.GlideRequestManager;
import com.vallalor.tti.utils.VallalorGlideApp;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would generate for VallalorGlideApp: Glide finds this class by
 * name, applies the app's module through it and makes its request managers GlideRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final VallalorGlideApp appGlideModule = new VallalorGlideApp();

    /**
     * Glide constructs this with a Context, which the module does not need.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // No library modules are excluded.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every request manager Glide creates through this factory is a GlideRequestManager.
        return GlideRequestManager::new;
    }
}
