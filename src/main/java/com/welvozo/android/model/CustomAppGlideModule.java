/*
 * Registers the app's Glide module for Glide's annotation processor, keeps every default option,
 * and turns off scanning the manifest for older-style Glide modules.
 */
package com.welvozo.android.model;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class CustomAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
