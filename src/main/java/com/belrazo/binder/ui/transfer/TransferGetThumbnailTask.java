package com.belrazo.binder.ui.transfer;

import java.io.File;

/**
 * Glide model for the thumbnail of a remote entry (see EntryThumbModelLoader): the entry is
 * fetched through its API into the cache folder, and the local file is the thumbnail.
 */
public class TransferGetThumbnailTask {

    private final TransferAPI api;
    private final TransferFileEntry entry;
    private final File cacheDir;

    public TransferGetThumbnailTask(TransferAPI api, TransferFileEntry entry, File cacheDir) {
        this.api = api;
        this.entry = entry;
        this.cacheDir = cacheDir;
    }

    /** Downloads the entry (synchronous APIs only) and returns the local file. */
    public File fetch() throws TransferDownloadFileException {
        if (api.getDownloadFileModel() != TransferAPI.TransferAPIMode.Synchronous) {
            throw new TransferDownloadFileException("thumbnails need a synchronous API");
        }
        File file = new File(cacheDir, "transfer_thumb_" + entry.mFileName);
        if (!file.exists()) {
            api.downloadFile(entry, file.getAbsolutePath(), new TransferDownloadProgressInterface() {
                @Override
                public void onDownloadProgress(long sentBytes, long totalBytes) {
                }

                @Override
                public void onDownloadSingleFileCompleted(boolean failed) {
                }
            }, null);
        }
        return file;
    }

    /** Two tasks for the same entry name give the same thumbnail (for Glide's cache). */
    @Override
    public boolean equals(Object o) {
        return o instanceof TransferGetThumbnailTask && ((TransferGetThumbnailTask) o).entry.mFileName.equals(entry.mFileName);
    }

    @Override
    public int hashCode() {
        return entry.mFileName.hashCode();
    }
}
