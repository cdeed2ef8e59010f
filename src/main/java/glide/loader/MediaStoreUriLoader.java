/*
 * Glide loader for MediaStore video Uris that serves thumbnails. It returns a video ThumbFetcher
 * only when the size is thumbnail size and the VideoDecoder.TARGET_FRAME option equals -1. In
 * every other case it returns null and leaves the request to other loaders.
 */
package glide.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class MediaStoreUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public MediaStoreUriLoader(Context context) {
        // Keeps only the application context, so the loader holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * True only when TARGET_FRAME is set to exactly -1. An unset option gives null and therefore
     * false, so a thumbnail-sized request without the option is not served here.
     */
    private boolean isOriginalSizeRequest(Options options) {
        Long size = options.get(VideoDecoder.TARGET_FRAME);
        // The null check must come before the comparison, because comparing with -1L unboxes the
        // Long and a null value would throw.
        return size != null && size == -1L;
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri model, int width, int height, Options options) {
        // Both conditions must hold. A thumbnail-sized request with TARGET_FRAME 1000 fails the
        // second check and gets null.
        if (MediaStoreUtil.isThumbnailSize(width, height) && isOriginalSizeRequest(options)) {
            return new LoadData<>(
                    new ObjectKey(model), ThumbFetcher.buildVideoFetcher(context, model));
        }

        // Null lets Glide try other loaders, for example a video decoder path for full-size
        // frames.
        return null;
    }

    @Override
    public boolean handles(Uri model) {
        // Limits this loader to video Uris from the media store; image Uris go to other loaders.
        return MediaStoreUtil.isMediaStoreVideoUri(model);
    }

    /**
     * Factory for {@link MediaStoreUriLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreUriLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
