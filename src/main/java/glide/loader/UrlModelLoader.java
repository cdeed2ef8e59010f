/*
 * Glide loader for java.net.URL models. It wraps each URL in a GlideUrl and passes the request to
 * the GlideUrl loader the registry provides. The factory looks that delegate up on each build
 * call.
 */
package glide.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads {@link InputStream}s for {@link URL URLs}.
 */
public class UrlModelLoader implements ModelLoader<URL, InputStream> {
    /**
     * Fetching goes to the loader registered for GlideUrl.
     */
    private final ModelLoader<GlideUrl, InputStream> urlLoader;

    public UrlModelLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public LoadData<InputStream> buildLoadData(URL model, int width, int height, Options options) {
        // Width, height and options pass through unchanged. The delegate alone decides timeout and
        // model caching.
        return urlLoader.buildLoadData(new GlideUrl(model), width, height, options);
    }

    @Override
    public boolean handles(URL model) {
        // Accepts a URL of any protocol; the delegate loader is what limits what can actually be
        // fetched.
        return true;
    }

    /**
     * Factory for loading {@link InputStream}s from {@link URL URLs}.
     */
    public static class Factory implements ModelLoaderFactory<URL, InputStream> {
        @Override
        public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Resolved at build time, so registering a different GlideUrl loader changes where URL
            // models are fetched.
            return new UrlModelLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
