package glide.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import glide.model.LoaderFactory;
import glide.model.ModelCache;
import glide.model.UrlModel;
import glide.option.LoaderOption;

import java.io.InputStream;

/**
 * Turns a UrlModel into an HTTP stream fetch and shares equal models through a cache.
 */
public class HttpGlideUrlLoader implements ModelLoader<UrlModel, InputStream> {
    /**
     * Timeout in milliseconds handed to HttpUrlFetcher, with 2500 as the default value.
     */
    public static final LoaderOption<Integer> TIMEOUT =
            LoaderOption.create(
                    "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",
                    2500);

    private final ModelCache<UrlModel, UrlModel> modelCache;

    public HttpGlideUrlLoader(ModelCache<UrlModel, UrlModel> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public LoadData<InputStream> buildLoadData(
            UrlModel model, int width, int height, Options options) {
        // Width and height are ignored in the cache key (0, 0), so one instance serves all sizes
        // and the first stored instance wins.
        if (modelCache != null) {
            UrlModel cached = modelCache.get(model, 0, 0);
            if (cached == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                model = cached;
            }
        }
        int timeout = options.get(TIMEOUT);
        return new LoadData<>(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(UrlModel url) {
        // Accepts every UrlModel without checking the scheme.
        return true;
    }

    /**
     * Factory for {@link HttpGlideUrlLoader}s.
     */
    public static class Factory implements LoaderFactory<UrlModel, InputStream> {
        /**
         * One cache per factory, created with size 500 and shared by every loader it builds.
         */
        private final ModelCache<UrlModel, UrlModel> modelCache =
                new ModelCache<>(500 /* size */);

        @Override
        public ModelLoader<UrlModel, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpGlideUrlLoader(modelCache);
        }
    }
}
