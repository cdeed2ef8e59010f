package com.belrazo.sdk.meet.repo;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ChatService;
import com.belrazo.sdk.meet.model.Meet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat SDK, whose service can't be had here: the meets the linked user may join (hosted,
 * invited to, or held in one of the user's chats), from ChatService.
 */
public class MeetRepo {
    public void fetchMeets(ApiCallback<List<Meet>> callback) {
        ChatService.call(callback, () -> {
            List<Meet> meets = new ArrayList<>();
            for (ChatService.MeetData data : ChatService.get().meetsOf(ChatService.get().me())) {
                meets.add(new Meet(data));
            }
            return meets;
        });
    }

    /** Joins the meet's session; the answer is the session's id, whose rosters the binder core holds. */
    public void joinMeet(String meetId, ApiCallback<String> callback) {
        ChatService.call(callback, () -> ChatService.get().joinMeet(meetId));
    }
}
