/*
 * Glide model loader that turns a GlideUrl into LoadData backed by HttpUrlFetcher, using a timeout
 * read from the request Options. Every loader made by one Factory shares that factory's 500-entry
 * ModelCache. Equal URLs therefore resolve to one canonical GlideUrl instance before the fetch is
 * built.
 */
package glide.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.Option;

import java.io.InputStream;

/**
 * Turns a GlideUrl into an HTTP stream fetch and shares equal models through a cache.
 */
public class HttpGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * A memory-only option, so it does not affect cache keys. Requests that do not set it get the
     * default of 2500.
     */
    public static final Option<Integer> TIMEOUT =
            Option.memory(
                    "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",
                    2500);

    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public HttpGlideUrlLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public LoadData<InputStream> buildLoadData(
            GlideUrl model, int width, int height, Options options) {
        // With a null cache, each model is used as passed and no canonical instance is kept.
        if (modelCache != null) {
            // Width and height are fixed at 0, so the cache entry depends on the URL alone and not
            // on the requested size.
            GlideUrl cached = modelCache.get(model, 0, 0);
            if (cached == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                // Swaps in the first-seen equal instance, so later loads reuse that object.
                model = cached;
            }
        }
        // Falls back to the option's default of 2500 when the caller's Options do not set it.
        int timeout = options.get(TIMEOUT);
        return new LoadData<>(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(GlideUrl url) {
        // Accepts every GlideUrl without checking the scheme.
        return true;
    }

    /**
     * Factory for {@link HttpGlideUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * One cache per factory. Every loader from build() shares it, so it holds up to 500 URLs
         * across them.
         */
        private final ModelCache<GlideUrl, GlideUrl> modelCache =
                new ModelCache<>(500 /* size */);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpGlideUrlLoader(modelCache);
        }

        @Override
        public void teardown() {
        }
    }
}
