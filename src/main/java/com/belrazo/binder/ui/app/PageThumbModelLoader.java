/*
 * Glide model loader that maps each BinderPage to a new PageThumbFetcher, which supplies its
 * thumbnail as an InputStream.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.EmptySignature;
import com.belrazo.binder.model.entity.BinderPage;

import java.io.InputStream;

public class PageThumbModelLoader implements ModelLoader<BinderPage, InputStream> {

    private PageThumbModelLoader() {
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull BinderPage model, int width, int height, @NonNull Options options) {
        // Width, height and options are ignored, and the request is keyed with EmptySignature.
        return new LoadData<InputStream>(EmptySignature.obtain(), new PageThumbFetcher(model));
    }

    @Override
    public boolean handles(@NonNull BinderPage model) {
        // Every BinderPage is accepted, so all such models go through this loader.
        return true;
    }


    public static class Factory implements ModelLoaderFactory<BinderPage, InputStream> {

        @NonNull
        @Override
        public ModelLoader<BinderPage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The private constructor leaves this stateless factory as the only way to create the
            // loader, so teardown has nothing to release.
            return new PageThumbModelLoader();
        }

        public void teardown() {
        }
    }
}
