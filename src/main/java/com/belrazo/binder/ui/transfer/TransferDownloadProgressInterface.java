package com.belrazo.binder.ui.transfer;

/** Hears how a TransferAPI download goes. */
public interface TransferDownloadProgressInterface {

    /** Bytes of the current file received so far, of its total. */
    void onDownloadProgress(long sentBytes, long totalBytes);

    /** For asynchronous APIs: the current file ended, failed or not. */
    void onDownloadSingleFileCompleted(boolean failed);
}
