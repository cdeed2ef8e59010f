/*
 * Glide loader for MediaStore image Uris that serves thumbnails only. handles accepts image Uris
 * from the media store. buildLoadData builds a ThumbFetcher only for thumbnail-sized requests and
 * returns null otherwise, so other registered loaders serve larger sizes.
 */
package glide.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads thumbnail {@link InputStream}s for media image {@link Uri}s.
 */
public class LocalUriLoader implements ModelLoader<Uri, InputStream> {
    /**
     * Holds the application context rather than the passed one, so a loader does not keep an
     * activity alive.
     */
    private final Context context;

    public LocalUriLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri model, int width, int height, Options options) {
        // Only sizes that MediaStoreUtil treats as thumbnail size get the thumbnail fetcher.
        if (MediaStoreUtil.isThumbnailSize(width, height)) {
            // Keyed on the Uri alone, so every thumbnail-sized request for one image shares a
            // cache key.
            return new LoadData<>(
                    new ObjectKey(model), ThumbFetcher.buildImageFetcher(context, model));
        }

        // Null tells Glide this loader cannot serve the request, so it moves on to the next loader
        // for the Uri.
        return null;
    }

    @Override
    public boolean handles(Uri model) {
        return MediaStoreUtil.isMediaStoreImageUri(model);
    }

    /**
     * Factory for {@link LocalUriLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        /**
         * Stores the context as given; the loader it builds converts it to the application
         * context.
         */
        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new LocalUriLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
