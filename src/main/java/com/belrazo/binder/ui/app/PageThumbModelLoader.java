package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.belrazo.binder.model.entity.BinderPage;

import e1.h_2;

import java.io.InputStream;

import s1.b_2;

/**
 * Glide loader from BinderPage to InputStream through PageThumbFetcher. handles() accepts every
 * page.
 */
public class PageThumbModelLoader implements ModelLoader<BinderPage, InputStream> {

    private PageThumbModelLoader() {
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull BinderPage model, int width, int height, @NonNull Options options) {
        // Width, height and options are not used; every request fetches the same stored thumbnail.
        return new LoadData<InputStream>(b_2.a(), new PageThumbFetcher(model));
    }

    @Override
    public boolean handles(@NonNull BinderPage model) {
        return true;
    }


    /**
     * The factory keeps no state, so build returns a fresh loader each time and teardown has
     * nothing to release.
     */
    public static class Factory implements h_2<BinderPage, InputStream> {

        @NonNull
        @Override
        public ModelLoader<BinderPage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new PageThumbModelLoader();
        }

        public void teardown() {
        }
    }
}
