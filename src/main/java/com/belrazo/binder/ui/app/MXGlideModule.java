/*
 * Glide setup that registers the app's thumbnail loaders and sets the view tag id Glide uses.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;
import com.belrazo.sdk.R;

import java.io.InputStream;

public class MXGlideModule implements GlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append puts these loaders after any already registered for the same types, so BinderPage
        // and TransferGetThumbnailTask models can load as InputStreams.
        registry.append(BinderPage.class, InputStream.class, new PageThumbModelLoader.Factory());
        registry.append(TransferGetThumbnailTask.class, InputStream.class, new EntryThumbModelLoader.Factory());
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Glide stores its request on target views under this id, leaving the plain setTag slot
        // free for other code.
        ViewTarget.setTagId(R.id.glide_tag_id);
    }
}
