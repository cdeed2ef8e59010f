package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.model.entity.BinderPage;

/** Loads an image page for its view: the background image, the original image and the elements. */
public interface ImagePagePresenter {
    void initialize(BinderPage page);

    void setContext(Context context);

    void onViewCreate(ImagePageView view);

    void onViewDestroy();

    void cleanup();

    void downloadBackgroundPath();

    void downloadOriginalPath();
}
