package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.ui.eventbus.ActionEvent;

/**
 * The conversation screen's presenter as BinderEventListener sees it: each method handles one
 * kind of bus event for the chat on screen.
 */
public interface BinderPresenter {

    void onSwitchToTodo(ActionEvent event);

    void onScrollToFeed(ActionEvent event);

    void onDeleteBinderSuccess(ActionEvent event);

    void onRenameBinderSuccess(ActionEvent event);

    void onBinderInitiateAudioCall(ActionEvent event);

    void onUploadResource(ActionEvent event);

    void onBinderCoverChangeSuccess(ActionEvent event);

    void onChatVoiceButtonHold(ActionEvent event);

    void onImportAgentFile(ActionEvent event);
}
