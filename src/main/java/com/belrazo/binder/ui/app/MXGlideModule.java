package com.belrazo.binder.ui.app;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;
import com.belrazo.sdk.R;

import java.io.InputStream;

import n1.b_2;

import q1.h_2;

/**
 * Glide module for the SDK. registerComponents gives BinderPage and TransferGetThumbnailTask
 * models their own loaders, each of which yields an InputStream.
 */
public class MXGlideModule implements b_2 {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.a(BinderPage.class, InputStream.class, new PageThumbModelLoader.Factory());
        registry.a(TransferGetThumbnailTask.class, InputStream.class, new EntryThumbModelLoader.Factory());
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        h_2.o(R.id.glide_tag_id);
    }
}
