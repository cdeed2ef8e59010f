package com.belrazo.binder.ui.util;

import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderPage;
import com.bumptech.glide.Glide;

/** Loads binder images into views through Glide (see MXGlideModule for the page loader). */
public class MXImageLoader {

    public static void loadPageThumbnail(BinderPage page, ImageView imageView) {
        Glide.with(imageView).load(page).into(imageView);
    }
}
