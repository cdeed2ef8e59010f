package com.belrazo.binder.ui.transfer;

/** A remote file a TransferAPI offers, by the name it is saved under. */
public class TransferFileEntry {

    public String mFileName;

    public TransferFileEntry(String fileName) {
        this.mFileName = fileName;
    }
}
