package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

/**
 * One page: its comments, and the signees of the signature file it belongs to.
 */
public interface PageProfileInteractor extends Interactor {

    /**
     * Drops the subscriptions and callbacks.
     */
    void cleanup();

    /**
     * The callback may be null.
     */
    void init(BinderPage page, OnPageProfileCallback callback);

    void setCustomChatContentListener(CustomChatContentListener listener);

    /**
     * A text comment, to the given audience when audienceIds is not null, or a voice comment when
     * filePath names a recording of duration milliseconds.
     */
    void createComment(String text, List<String> audienceIds, String filePath, long duration, Callback<BinderComment> callback);

    void updateComment(BinderComment comment, String text, List<String> audienceIds, Callback<Void> callback);

    void deleteComment(BinderComment comment, Callback<Void> callback);

    /**
     * Adds a binder user as a signee of the page's signature file.
     */
    void createSignee(UserObject user, Callback<BinderSignee> callback);

    /**
     * Adds a signee by email address.
     */
    void createSignee(String email, Callback<BinderSignee> callback);

    interface OnPageProfileCallback {
        void onPageCommentsUpdated();
    }
}
