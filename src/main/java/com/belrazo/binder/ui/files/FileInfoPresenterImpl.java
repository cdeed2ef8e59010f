/*
 * Holds the file passed to initialize and renders it into the view as soon as onViewCreate
 * attaches one, so initialize must come first; onViewDestroy drops the view reference.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;

public class FileInfoPresenterImpl implements FileInfoContract.Presenter {

    private BinderFile file;
    private FileInfoContract.View mView;

    @Override
    public void onViewDestroy() {
        mView = null;
    }

    @Override
    public void initialize(BinderFile file){
        this.file = file;
    }
    @Override
    public void onViewCreate(FileInfoContract.View view) {
        this.mView = view;
        mView.showFileInfo(file);
    }

    @Override
    public void cleanup() {

    }
}
