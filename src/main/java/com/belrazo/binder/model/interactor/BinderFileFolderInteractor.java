package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The files of one binder: copying them between binders and following a folder's files.
 */
public interface BinderFileFolderInteractor extends Interactor {

    /**
     * Drops the subscriptions and callbacks.
     */
    void cleanup();

    /**
     * Either callback may be null.
     */
    void init(BinderObject binder, OnFolderCallback folderCallback, OnFileCallback fileCallback);

    void setCustomChatContentListener(CustomChatContentListener listener);

    /**
     * Copies files between this binder and the other one: files of this binder go to the other,
     * files of another binder come into this one, into folder (the top level when null), under
     * newName when one is given (one file only). suppressFeed and keepCreator are passed to the SDK.
     * The callback gets the copies.
     */
    void copyFiles(List<BinderFile> files, UserBinder otherBinder, BinderFolder folder, boolean suppressFeed,
                   boolean keepCreator, String newName, Callback<List<BinderFile>> callback);

    /**
     * The files of folder (the top level when null) now; later changes go to OnFileCallback.
     */
    void subscribeSubFiles(BinderFolder folder, Callback<List<BinderFile>> callback);

    interface OnFolderCallback {
        void onFoldersUpdated(List<BinderFolder> folders);
    }

    interface OnFileCallback {
        void onFilesCreated(List<BinderFile> files);

        void onFilesDeleted(List<BinderFile> files);

        void onFilesUpdated(List<BinderFile> files);
    }
}
