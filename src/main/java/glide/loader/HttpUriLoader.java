/*
 * Glide loader for http and https Uris. It converts the Uri to a GlideUrl through its string form
 * and hands the work to whatever GlideUrl-to-InputStream loader the registry supplies. Only
 * handles filters on the scheme; buildLoadData passes width, height and options through unchanged.
 */
package glide.loader;

import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads {@link InputStream}s from {@link Uri}s with http or https schemes.
 */
public class HttpUriLoader implements ModelLoader<Uri, InputStream> {
    /**
     * The match is exact and case-sensitive, so a scheme such as "HTTP", or a missing scheme, is
     * not handled.
     */
    private static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("http", "https")));
    private final ModelLoader<GlideUrl, InputStream> urlLoader;

    public HttpUriLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri model, int width, int height, Options options) {
        // Does no scheme check of its own; it relies on handles having accepted the model first.
        return urlLoader.buildLoadData(new GlideUrl(model.toString()), width, height, options);
    }

    @Override
    public boolean handles(Uri model) {
        // Returns false for a Uri with no scheme, because getScheme yields null and the set holds
        // no null.
        return SUPPORTED_SCHEMES.contains(model.getScheme());
    }

    /**
     * Factory for loading {@link InputStream}s from http/https {@link Uri}s.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Fetching goes to whichever loader the registry provides for GlideUrl.
            return new HttpUriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
