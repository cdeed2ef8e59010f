package com.belrazo.binder.ui.transfer;

/**
 * The transfer source in use, registered by the transfer service while a transfer session is
 * open (that service is not part of this app, so there is none here).
 */
public abstract class TransferManager {

    private static TransferManager curInstance;

    public static TransferManager getCurInstance() {
        return curInstance;
    }

    /** The API the given file list screen fetches from. */
    public abstract TransferAPI getAPI(TransferFileListFragment fragment);
}
