/*
 * Edits one page's comments and adds signees to the signature file the page belongs to. init
 * stores the page and, when a callback is given, subscribes to the page's "page_comments" list, so
 * added or removed comments trigger onPageCommentsUpdated. Comment changes go out as CREATE_ITEM,
 * UPDATE_ITEM or DELETE_ITEM requests. A signee given by email is first created as a user item on
 * the binder object, and the new id then becomes the signee's actor. init must set page before any
 * other call, and cleanup stops the subscription and drops the callback and listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PageProfileInteractor over MxBinderSdk: comments are items of the page's "page_comments" list,
 * signees items of the signature file's "signee" list (CREATE_ITEM, UPDATE_ITEM, DELETE_ITEM).
 */
public class PageProfileInteractorImpl implements PageProfileInteractor {
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderPage page;
    private OnPageProfileCallback callback;
    private CustomChatContentListener customChatContentListener;
    /**
     * Exists only while init was given a callback and cleanup has not run.
     */
    private ListSubscription commentSubscription;

    @Override
    public void init(BinderPage page, OnPageProfileCallback callback) {
        this.page = page;
        this.callback = callback;
        // With no callback there is no subscription, since nothing would be told of comment
        // changes.
        if (callback != null) {
            commentSubscription = new ListSubscription(sdk, page.getObjectId(), page.getId(), "page_comments") {
                // The first answer is only the baseline, so it reports nothing.
                @Override
                void onList(List<String> ids) {
                }

                @Override
                void onChanged(List<String> added, List<String> removed, List<String> kept) {
                    // Reads the outer field, not init's argument, so cleanup's null silences it.
                    // Only additions and removals count; edits of kept comments do not.
                    if (PageProfileInteractorImpl.this.callback != null && (!added.isEmpty() || !removed.isEmpty())) {
                        PageProfileInteractorImpl.this.callback.onPageCommentsUpdated();
                    }
                }

                @Override
                void onError(int errorCode, String message) {
                }
            };
            commentSubscription.start();
        }
    }

    @Override
    public void setCustomChatContentListener(CustomChatContentListener listener) {
        customChatContentListener = listener;
    }

    @Override
    public void createComment(String text, List<String> audienceIds, String filePath, long duration,
                              final Callback<BinderComment> callback) {
        // One clock reading serves both times, so a new comment starts with created_time equal to
        // updated_time.
        long now = System.currentTimeMillis();
        Map<String, Object> properties = new HashMap<>();
        properties.put("text", text);
        // The actor is the "self_board_user" property that the SDK holds for the page's binder
        // object.
        properties.put("actor", sdk.getPropertyStringValue(page.getObjectId(), "", "self_board_user"));
        properties.put("created_time", now);
        properties.put("updated_time", now);
        // A null audienceIds leaves "audiences" out altogether.
        if (audienceIds != null) {
            properties.put("audiences", audienceIds);
        }
        // duration is sent only with a filePath; for a text comment it is ignored.
        if (filePath != null) {
            properties.put("has_media", true);
            properties.put("media_path", filePath);
            properties.put("media_duration", duration);
        }
        JsonRequest request = Requests.newRequest("CREATE_ITEM", page.getObjectId(), page.getId());
        request.addDataItem("list", "page_comments");
        request.addDataItem("properties", properties);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (callback == null || !response.isRequestDone()) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    BinderComment comment = new BinderComment();
                    // The comment handed back carries only the new item id from the answer and the
                    // page's object id.
                    comment.setId(response.getDatas().stringValueWithKey("id"));
                    comment.setObjectId(page.getObjectId());
                    callback.onCompleted(comment);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateComment(BinderComment comment, String text, List<String> audienceIds, Callback<Void> callback) {
        JsonRequest request = Requests.newRequest("UPDATE_ITEM", comment.getObjectId(), comment.getId());
        request.addDataItem("text", text);
        // Every update marks the comment modified and stamps it with the current time; a null
        // audienceIds leaves its audiences unchanged.
        request.addDataItem("is_modified", true);
        request.addDataItem("updated_time", System.currentTimeMillis());
        if (audienceIds != null) {
            request.addDataItem("audiences", audienceIds);
        }
        Requests.send(sdk, request, callback);
    }

    @Override
    public void deleteComment(BinderComment comment, Callback<Void> callback) {
        Requests.send(sdk, Requests.newRequest("DELETE_ITEM", comment.getObjectId(), comment.getId()), callback);
    }

    @Override
    public void createSignee(UserObject user, Callback<BinderSignee> callback) {
        // A binder user's id becomes the actor directly, so no new user is created.
        addSignee(user.getId(), callback);
    }

    /**
     * The address becomes a user of the binder (outside its member list), who is then the signee.
     */
    @Override
    public void createSignee(String email, final Callback<BinderSignee> callback) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("email", email);
        // The request goes to the binder object with item "" and carries no "list" entry, only the
        // email in its properties.
        JsonRequest request = Requests.newRequest("CREATE_ITEM", page.getObjectId(), "");
        request.addDataItem("properties", properties);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestDone()) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    // The new item's id becomes the signee's actor. This second step runs even
                    // when callback is null, and its outcome goes to the same callback.
                    addSignee(response.getDatas().stringValueWithKey("id"), callback);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private void addSignee(String actorId, final Callback<BinderSignee> callback) {
        final SignatureFile file = page.getSignatureFile();
        // A page outside any signature file fails at once with code 404, and no request is sent.
        if (file == null) {
            if (callback != null) {
                callback.onError(404, "page has no signature file");
            }
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("actor", actorId);
        properties.put("created_time", System.currentTimeMillis());
        JsonRequest request = Requests.newRequest("CREATE_ITEM", file.getObjectId(), file.getId());
        request.addDataItem("list", "signee");
        request.addDataItem("properties", properties);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (callback == null || !response.isRequestDone()) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    BinderSignee signee = new BinderSignee();
                    signee.setId(response.getDatas().stringValueWithKey("id"));
                    // The signee belongs to the signature file's object and gets the new item id
                    // from the answer.
                    signee.setObjectId(file.getObjectId());
                    callback.onCompleted(signee);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        if (commentSubscription != null) {
            commentSubscription.stop();
            commentSubscription = null;
        }
        // page stays set after cleanup, so later comment and signee calls still target the same
        // page.
        callback = null;
        customChatContentListener = null;
    }
}
