package com.belrazo.binder.ui.transfer;

/** A TransferAPI could not download a file. */
public class TransferDownloadFileException extends Exception {

    public TransferDownloadFileException(String message) {
        super(message);
    }
}
