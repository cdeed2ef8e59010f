/*
 * initialize stores the object, registers on the bus and starts loading its binder through
 * BinderInteractorImpl. Each load success calls subscribeFileCallback, which builds a
 * BinderFileFolderInteractorImpl on the same mBinderObject. That interactor's file and folder
 * callbacks are forwarded to the abstract onBinder* hooks. cleanup undoes these steps, so
 * initialize and cleanup must be called in pairs. Subclasses supply sending, sharing and the
 * reaction to each change.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.List;

/**
 * Base presenter of the details screen of a flow about a file or a page (T). initialize loads
 * the binder the object belongs to; once loaded, the file interactor follows the binder's files
 * and folders and hands their changes to the on* methods. Bus events reach onSubscribeEvent.
 */
public abstract class AbsFilePageDetailsPresenter<T extends EntityBase> extends MvpPresenterBase<MvpView, T>
        implements BinderInteractor.OnBinderCallback, BinderFileFolderInteractor.OnFileCallback,
        BinderFileFolderInteractor.OnFolderCallback {

    protected T mBaseObject;
    /**
     * A BinderObject holding only the base object's object id; both interactors work on this same
     * instance.
     */
    protected BinderObject mBinderObject;
    protected BinderInteractor mBinderInteractor;
    protected BinderFileFolderInteractor mFileInteractor;
    /** The chat controller of the binder's chat when one is open, else null. */
    protected ChatControllerImpl mChatController;

    @Override
    public void initialize(T baseObject) {
        mBaseObject = baseObject;
        mBinderObject = new BinderObject();
        mBinderObject.setObjectId(baseObject.getObjectId());
        // The controller is looked up under the binder's id and the key "ChatController".
        mChatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(baseObject.getObjectId(), "ChatController");
        // The bus holds this presenter only weakly; cleanup's unregister ends delivery.
        BusProvider.getInstance().register(this);
        mBinderInteractor = new BinderInteractorImpl(mBinderObject);
        // init comes before load so that the load result has a callback to report to.
        mBinderInteractor.init(this);
        mBinderInteractor.load(baseObject.getObjectId(), null);
    }

    @Override
    public void cleanup() {
        // Unregistering first means no bus event reaches the presenter while its interactors are
        // being torn down. Nulling them makes a second cleanup call do nothing more.
        super.cleanup();
        BusProvider.getInstance().unregister(this);
        if (mFileInteractor != null) {
            mFileInteractor.cleanup();
            mFileInteractor = null;
        }
        if (mBinderInteractor != null) {
            mBinderInteractor.cleanup();
            mBinderInteractor = null;
        }
    }

    /** The binder is loaded: its files and folders are followed from now on. */
    @Override
    public void onBinderLoadSuccess(boolean notDeleted) {
        // May run more than once; each call replaces the file interactor.
        subscribeFileCallback();
    }

    /** Makes the file interactor for the binder and routes its file and folder changes here. */
    public void subscribeFileCallback() {
        if (mFileInteractor != null) {
            // Without this, an earlier interactor would keep sending changes alongside the new
            // one.
            mFileInteractor.cleanup();
        }
        mFileInteractor = new BinderFileFolderInteractorImpl();
        // The presenter is passed twice, as the file callback and as the folder callback.
        mFileInteractor.init(mBinderObject, this, this);
    }

    /** Shares a page: its name and, for a web page, its address. */
    protected void sharePage(BinderPage page) {
        if (page == null) {
            return;
        }
        String name = BinderPageUtil.getPageName(page);
        String text = TextUtils.isEmpty(page.getUrl()) ? name : page.getUrl();
        UIDevice.shareText(ApplicationDelegate.getContext(), name, text);
    }

    public abstract void sendVoiceMessage(String filePath, long duration, String text);

    public abstract void sendTextMessage(String text, List<String> audienceIds);

    public abstract void share(T baseObject);

    public abstract void onSubscribeEvent(ActionEvent event);

    public abstract void onBinderPagesCreated(List<BinderPage> pageList);

    public abstract void onBinderPagesUpdated(List<BinderPage> pageList);

    public abstract void onBinderPagesDeleted(List<BinderPage> pageList);

    public abstract void onBinderPageOrderUpdated();

    public abstract void onBinderFilesCreated(List<BinderFile> fileList);

    public abstract void onBinderFilesUpdated(List<BinderFile> fileList);

    public abstract void onBinderFilesDeleted(List<BinderFile> fileList);

    public abstract void onBinderFoldersCreated(List<BinderFolder> folderList);

    public abstract void onBinderFoldersUpdated(List<BinderFolder> folderList);

    public abstract void onBinderFoldersDeleted(List<BinderFolder> folderList);

    public abstract void onBinderFileOrderUpdated(BinderFolder parent);

    /**
     * These overrides adapt the interactor's callbacks to the subclass hooks, one to one.
     */
    @Override
    public void onFilesCreated(List<BinderFile> files) {
        onBinderFilesCreated(files);
    }

    @Override
    public void onFilesUpdated(List<BinderFile> files) {
        onBinderFilesUpdated(files);
    }

    @Override
    public void onFilesDeleted(List<BinderFile> files) {
        onBinderFilesDeleted(files);
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> folders) {
        onBinderFoldersUpdated(folders);
    }

    /**
     * Deletion of the binder is ignored here; subclasses override this to react.
     */
    @Override
    public void onBinderDeleted() {
    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMsg) {
        // Load errors and failures both go to the view through showError with the server message.
        showError(errorMsg);
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String msg) {
        showError(msg);
    }

    /**
     * The member, update and read-status callbacks below do nothing here; a subclass overrides
     * those it needs.
     */
    @Override
    public void onBinderMemberTyping(BinderMember member, long replId) {
    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {
    }

    @Override
    public void onBinderUpdated() {
    }

    @Override
    public void onBinderThumbnailUpdated() {
    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
    }

    @Override
    public void onBinderUpToDate() {
    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMsg) {
    }
}
