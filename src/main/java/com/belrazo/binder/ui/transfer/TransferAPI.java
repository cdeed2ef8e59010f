package com.belrazo.binder.ui.transfer;

import android.app.Activity;
import android.os.Bundle;

/**
 * A source files can be fetched from (e.g. the user's desktop). A Synchronous API downloads in
 * downloadFile and reports progress there; an Asynchronous one returns at once and reports the
 * end of each file through TransferDownloadProgressInterface.onDownloadSingleFileCompleted.
 */
public interface TransferAPI {

    enum TransferAPIMode {
        Synchronous, Asynchronous
    }

    /** Binds the API to the screen that uses it. */
    void attach(Activity activity);

    TransferAPIMode getDownloadFileModel();

    void downloadFile(TransferFileEntry entry, String localPath, TransferDownloadProgressInterface progress, Bundle extras)
            throws TransferDownloadFileException;
}
