/*
 * Presents the detail screen of a single binder page, held in the inherited mBaseObject. Once the
 * binder loads, onBinderLoadSuccess builds a PageProfileInteractor for that page. The comment
 * send, update and delete methods go through that interactor and only log their results, and
 * cleanup releases it. Binder change callbacks compare incoming page or file ids with the base
 * page and its file, and on the first match they tell the FileFlowDetailsView to refresh or close.
 * An action event naming a target binder copies the page's file through the inherited file
 * interactor while a progress indicator shows.
 */
package com.belrazo.binder.ui.flow.page;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFilePageDetailsPresenter;
import com.belrazo.binder.ui.flow.file.FileFlowDetailsView;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import app.util.MethodFlag;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class PageFlowDetailsPresenterImpl extends AbsFilePageDetailsPresenter<BinderPage> {
    public static final String TAG = PageFlowDetailsPresenterImpl.class.getSimpleName();
    /**
     * Created in onBinderLoadSuccess and set to null in cleanup. The send methods check it for
     * null. updatePageComment and deletePageComment use it without a check, so they need an
     * earlier onBinderLoadSuccess and no cleanup since then.
     */
    private PageProfileInteractor pageProfileInteractor;

    @Override
    public void cleanup() {
        super.cleanup();
        if (pageProfileInteractor != null) {
            pageProfileInteractor.cleanup();
            // Once this is null, the send methods do nothing until the next load success builds a
            // new interactor.
            pageProfileInteractor = null;
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean userInitialize) {
        super.onBinderLoadSuccess(userInitialize);
        // Each load success builds a new interactor bound to the current mBaseObject, with null
        // passed as the second init argument.
        pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(mBaseObject, null);

        // The chat content listener is wired only if a chat controller exists at load time; a
        // controller set later is not passed to the interactor here.
        if (mChatController != null) {
            pageProfileInteractor.setCustomChatContentListener(mChatController.getCustomChatContentListener());
        }
    }

    @Override
    public void sendVoiceMessage(String filePath, long duration, String text) {
        if (pageProfileInteractor != null) {
            // A voice comment passes the recorded file path and duration with no audience list.
            // Results are only logged, so the view gets no success or failure signal from here.
            pageProfileInteractor.createComment(text, null, filePath, duration, new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment binderComment) {
                    Log.i(TAG, "PAGE sendVoiceMessage(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void sendTextMessage(String text, List<String> audienceIds) {
        if (pageProfileInteractor != null) {
            // A text comment passes the audience ids with no file path and a zero duration, the
            // reverse of the voice case.
            pageProfileInteractor.createComment(text, audienceIds, null, 0, new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment binderComment) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Edits the page comment attached to the given feed. A null feed, or a feed with no page
     * comment, returns without calling the interactor.
     */
    public void updatePageComment(BinderFeed feed, String comment, List<String> to) {
        if (feed == null) {
            return;
        }
        BinderComment pageComment = feed.getPageComment();
        if (pageComment == null) {
            return;
        }
        pageProfileInteractor.updateComment(pageComment, comment, to, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "PAGE updateComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Removes the feed's page comment through the interactor, with the same null handling as
     * updatePageComment; on failure only the error code and message are logged.
     */
    protected void deletePageComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        BinderComment pageComment = feed.getPageComment();
        if (pageComment == null) {
            return;
        }
        pageProfileInteractor.deleteComment(pageComment, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void share(BinderPage baseObject) {
        sharePage(baseObject);
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> pageList) {
        Log.i(TAG, "onBinderPagesDeleted");
        // Stops at the first page whose id matches the base page, so the view is told once even if
        // the list repeats it. mView must implement FileFlowDetailsView or the cast throws.
        for (BinderPage page : pageList) {
            if (TextUtils.equals(page.getId(), mBaseObject.getId())) {
                // delete this flow
                if (mView != null) {
                    ((FileFlowDetailsView) mView).notifyBaseObjectDelete();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderPagesUpdated(List<BinderPage> pageList) {
        // notify update
        Log.i(TAG, "onBinderPagesUpdated");
        // Same id match as onBinderPagesDeleted, but a match asks the view to refresh rather than
        // close.
        for (BinderPage page : pageList) {
            if (TextUtils.equals(page.getId(), mBaseObject.getId())) {
                if (mView != null) {
                    ((FileFlowDetailsView) mView).notifyBaseObjectUpdate();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> pageList) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onBinderPageOrderUpdated() {

    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> fileList) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> fileList) {
        // notify update
        Log.i(TAG, "onBinderFilesUpdated");
        // Matches by the id of the base page's file, not the page id. For example, if the page
        // wraps file F and the updated list contains F, the view refreshes once and the loop ends.
        for (BinderFile file : fileList) {
            BinderFile pageFile = mBaseObject.getFile();
            // The page's file is fetched on each pass, but a null result returns on the first
            // pass, since no listed file can then match.
            if (pageFile == null) {
                // base object has no file
                return;
            }
            if (TextUtils.equals(file.getId(), pageFile.getId())) {
                if (mView != null) {
                    ((FileFlowDetailsView) mView).notifyBaseObjectUpdate();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> fileList) {
        Log.i(TAG, "onBinderFilesDeleted");
        // A deleted file that backs this page closes the page view, using the same file-id match
        // as onBinderFilesUpdated.
        for (BinderFile file : fileList) {
            BinderFile pageFile = mBaseObject.getFile();
            if (pageFile == null) {
                // base object has no file
                return;
            }
            if (TextUtils.equals(file.getId(), pageFile.getId())) {
                // delete this flow
                if (mView != null) {
                    ((FileFlowDetailsView) mView).notifyBaseObjectDelete();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderFoldersCreated(List<BinderFolder> folderList) {

    }

    @Override
    public void onBinderFoldersUpdated(List<BinderFolder> folderList) {

    }

    @Override
    public void onBinderFoldersDeleted(List<BinderFolder> folderList) {

    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder parent) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @MethodFlag
    @Override
    public void onSubscribeEvent(ActionEvent event) {
        // Only action id 119 is handled; any other id reaches default and is ignored.
        int action = event.getId();
        switch (action) {
            case 119:
                // a target folder was picked: copy the page's file there
                int module = event.getArguments().getInt("action_module");
                // An event with id 119 is acted on only when its action_module argument equals 3.
                if (module != 3) {
                    return;
                }
                BinderFolderVO folderVO = Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                BinderFolder folder = null;
                // With no folder argument, folder stays null and is passed to copyFiles as null.
                if (folderVO != null) {
                    folder = folderVO.toBinderFolder();
                }
                UserBinder binder = (UserBinder) event.getSource();
                // With no target binder, nothing is copied and no progress is shown.
                if (binder == null) {
                    break;
                }
                List<BinderFile> files = new ArrayList<>();
                files.add(mBaseObject.getFile());
                // Progress is shown before the asynchronous copy and hidden in both callback
                // branches, so success and error each clear it.
                showProgress();
                // The feed-suppression argument is read from the
                // enable_suppress_feed_for_copy_file flag at call time.
                mFileInteractor.copyFiles(files, binder, folder, Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file), false, null, new Interactor.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> binderObjects) {
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                        hideProgress();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void subscribeFileCallback() {
        // After the base subscriptions, subscribes to sub files under the parent folder of the
        // page's file. A page with no file passes a null parent.
        super.subscribeFileCallback();
        if(mBaseObject != null) {
            BinderFile file = mBaseObject.getFile();
            BinderFolder parent = file != null ? file.getParent() : null;
            mFileInteractor.subscribeSubFiles(parent, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }
}
