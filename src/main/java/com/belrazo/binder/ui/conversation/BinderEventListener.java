/*
 * Routes event-bus ActionEvents to whichever BinderPresenter was last registered as active,
 * choosing the presenter method by the event's numeric id. Id 121 is the exception: this class
 * handles it by copying files into a binder. start creates the single instance, and its
 * constructor subscribes it to the bus, so no events arrive before start is called. The presenter
 * is held weakly. If none has been set, or it has been garbage-collected, presenter-bound events
 * are dropped without notice. Events whose arguments name "MEET" as REQUEST_FROM are ignored for
 * every id.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import app.util.MethodFlag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class BinderEventListener {
    private static final String TAG = BinderEventListener.class.getSimpleName();
    private static BinderEventListener instance;
    /**
     * Weak so that this long-lived listener does not keep a finished presenter alive. It stays
     * null until setActivePresenter is first called.
     */
    private static WeakReference<BinderPresenter> activePresenter;

    /**
     * Only the first call creates and registers the listener; later calls do nothing.
     */
    public static void start() {
        if (instance == null) {
            instance = new BinderEventListener();
        }
    }

    private BinderEventListener() {
        registerToBus();
    }

    /**
     * Bus callback. Each id maps to exactly one handler, and unmatched ids fall through to default
     * and are ignored.
     */
    @MethodFlag
    public void onSubscribeEvent(final ActionEvent event) {
        // Checked before the id switch, so meeting-originated events never reach a presenter or
        // the file copy.
        if (event.getArguments() != null && "MEET".equals(event.getArguments().getString("REQUEST_FROM"))) {
            return;
        }
        int id = event.getId();
        switch (id) {
            case 129:
                // Every presenter case uses the same two-step guard: a reference that was never
                // set and a reference whose presenter was collected are both skipped.
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onSwitchToTodo(event);
                    }
                }
                break;
            case 128:
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onScrollToFeed(event);
                    }
                }
                break;
            case 132:
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onDeleteBinderSuccess(event);
                    }
                }
                break;
            case 136:
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onRenameBinderSuccess(event);
                    }
                }
                break;
            case 198:
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onBinderInitiateAudioCall(event);
                    }
                }
                break;
            case 123:
                // Unlike the other cases, an upload event with null arguments is dropped. Uploads
                // whose origin is "FLOW" are also not forwarded.
                if (event.getArguments() != null) {
                    String from = event.getArguments().getString("REQUEST_FROM");
                    if (!("MEET".equals(from) || "FLOW".equals(from))) {
                        if (activePresenter != null) {
                            BinderPresenter presenter = activePresenter.get();
                            if (presenter != null) {
                                presenter.onUploadResource(event);
                            }
                        }
                    }
                }

                break;
            case 165:
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onBinderCoverChangeSuccess(event);
                    }
                }
                break;
            case 162:
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onChatVoiceButtonHold(event);
                    }
                }
                break;
            case 121:

                // The source must be a list of DecoratedFile. The tag must be a Bundle carrying
                // "binder_id", the target binder. If either the list or the id is missing, the
                // event is logged and handling stops.
                List<DecoratedFile> binderFileExtList = (List<DecoratedFile>) event.getSource();
                String boardId = ((Bundle) event.getTag()).getString("binder_id", null);
                if (binderFileExtList == null || boardId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                // Unwraps each decorated entry to the BinderFile it decorates, keeping the list
                // order.
                List<BinderFile> binderFileList = new ArrayList<BinderFile>();
                for (DecoratedFile decoratedFile : binderFileExtList) {
                    binderFileList.add((BinderFile) decoratedFile.getSource());
                }
                final BinderFileFolderInteractor fileInteractor = new BinderFileFolderInteractorImpl();
                // The target binder is identified only by its id. No other fields are filled in.
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(boardId);
                Parcelable parcelable = ((Bundle) event.getTag()).getParcelable("BinderFolderVO");
                BinderFolderVO folderVO = Parcels.unwrap(parcelable);
                // The target folder is optional. When the bundle holds no "BinderFolderVO",
                // binderFolder is null.
                BinderFolder binderFolder = folderVO != null ? folderVO.toBinderFolder() : null;
                final String sourceBoardId = ((Bundle) event.getTag()).getString("sourceBoardId", null);

                // The source binder comes from "sourceBoardId", which may be absent and leave the
                // id null.
                UserBinder sourceBoard = new UserBinder();
                sourceBoard.setBinderId(sourceBoardId);
                // A feature flag decides whether the copy suppresses the feed entry for the copied
                // files.
                boolean suppressFeed = Flaggr.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                fileInteractor.init(binderObject, null, null);
                // If a chat controller is registered for the target board, its custom chat-content
                // listener is attached before the copy starts.
                ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(boardId, "ChatController");
                if (chatController != null) {
                    fileInteractor.setCustomChatContentListener(chatController.getCustomChatContentListener());
                }
                // The interactor is cleaned up whether the copy completes or fails. Only the
                // failure path logs anything.
                fileInteractor.copyFiles(binderFileList, sourceBoard, binderFolder, suppressFeed, false, null, new Interactor.Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> binderFiles) {
                        if (fileInteractor != null) {
                            fileInteractor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                        if (fileInteractor != null) {
                            fileInteractor.cleanup();
                        }
                    }
                });

                break;
            case 145:
                if (activePresenter != null) {
                    BinderPresenter presenter = activePresenter.get();
                    if (presenter != null) {
                        presenter.onImportAgentFile(event);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void registerToBus() {
        BusProvider.getInstance().register(this);
    }

    /**
     * Replaces any earlier presenter. Passing null creates a reference whose get returns null, so
     * presenter-bound events are then dropped.
     */
    public static void setActivePresenter(BinderPresenter presenter) {
        activePresenter = new WeakReference<BinderPresenter>(presenter);
    }

}
