/*
 * Glide data fetcher that turns a BinderPage into an InputStream over its locally downloaded
 * thumbnail file. loadData asks the page for its thumbnail path and answers Glide's callback from
 * inside the download listener. The opened stream is kept in a field so that cleanup can close it
 * after Glide has used it.
 */
package com.belrazo.binder.ui.app;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PageThumbFetcher implements DataFetcher<InputStream> {

    private final BinderPage page;
    /**
     * Opened in the completion listener and closed by cleanup; null until a file has been opened.
     */
    private InputStream stream;

    public PageThumbFetcher(BinderPage p) {
        this.page = p;
    }

    @Override
    public void cleanup() {
        try {
            if (null != stream) {
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // LOCAL tells Glide the bytes come from a file already on the device.
        return DataSource.LOCAL;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super InputStream> callback) {

        if (page != null) {
            // Glide is answered from the listener, not on return from loadData, and progress
            // updates are ignored.
            page.downloadThumbnailPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String id, String filePath) {
                    if (!TextUtils.isEmpty(filePath)) {
                        try {
                            stream = new FileInputStream(filePath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (callback != null) {
                            callback.onDataReady(stream);
                        }
                    } else if (callback != null) {
                        // TextUtils.isEmpty also treats a null path as empty, so a missing path is
                        // reported as a failed load.
                        callback.onLoadFailed(new GlideException("Empty thumbnail path"));
                    }
                }

                @Override
                public void onError(String id, int errorCode, String errorMsg) {
                    if (callback != null) {
                        // The download's message becomes the GlideException message, and the
                        // numeric errorCode is not passed on.
                        callback.onLoadFailed(new GlideException(errorMsg));
                    }
                }

                @Override
                public void onProgressUpdate(String id, long progress, long total) {

                }
            });
        }
    }
}
