/*
 * Lets Glide load thumbnails from TransferGetThumbnailTask models. The Factory gives Glide a
 * loader, the loader wraps each task in a Fetcher keyed by the task itself, and the Fetcher runs
 * the task's fetch and opens the resulting local file as the stream Glide decodes. Download and
 * file errors reach Glide as a failed load.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.transfer.TransferDownloadFileException;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Glide loader from a TransferGetThumbnailTask to a stream on the fetched local file. */
public class EntryThumbModelLoader implements ModelLoader<TransferGetThumbnailTask, InputStream> {

    /**
     * Only Factory creates instances.
     */
    private EntryThumbModelLoader() {
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull TransferGetThumbnailTask model, int width, int height, @NonNull Options options) {
        // ObjectKey compares by the task's equals and hashCode, so Glide's caches reuse a result
        // only for tasks that are equal by those; width, height and options don't change the key.
        return new LoadData<InputStream>(new ObjectKey(model), new Fetcher(model));
    }

    @Override
    public boolean handles(@NonNull TransferGetThumbnailTask model) {
        // Every task is accepted, so this loader takes all models of its type.
        return true;
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final TransferGetThumbnailTask task;
        private InputStream stream;

        Fetcher(TransferGetThumbnailTask task) {
            this.task = task;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // fetch runs on the thread Glide calls loadData on, and the stream opens only
                // after it returns.
                stream = new FileInputStream(task.fetch());
                callback.onDataReady(stream);
            } catch (TransferDownloadFileException | IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            // The stream is set only once the file opened, so after a failed load there is nothing
            // to close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }

        /**
         * A fetch in progress is not interrupted; it runs to its end or its failure.
         */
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
            // Reports the data as remote, which Glide's disk cache strategies consult when
            // deciding what to store.
            return DataSource.REMOTE;
        }
    }

    /** Stateless: each build gives a new loader. */
    public static class Factory implements ModelLoaderFactory<TransferGetThumbnailTask, InputStream> {

        @NonNull
        @Override
        public ModelLoader<TransferGetThumbnailTask, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new EntryThumbModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
