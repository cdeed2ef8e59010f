/*
 * Glide cache key built from object id, page id and thumbnail sequence, for example "b1/p2/3", so
 * a new sequence gives a new key.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderPage;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public class PageThumbKey implements Key {
    private final String key;

    private PageThumbKey(BinderPage page) {
        key = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getThumbnailSequence());
    }

    public static PageThumbKey obtain(BinderPage page) {
        return new PageThumbKey(page);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key.getBytes());
    }
}
