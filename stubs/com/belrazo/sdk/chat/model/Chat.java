package com.belrazo.sdk.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ChatService;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import java.util.Map;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a chat as the linked user sees it, a handle
 * on its record in ChatService. A parcel carries only the id.
 */
public class Chat implements Parcelable {
    public enum MemberAccessType { OWNER, EDITOR, VIEWER, NONE }

    private final ChatService.ChatData data;

    public Chat(ChatService.ChatData data) {
        this.data = data;
    }

    private static ChatService.MemberData mine(ChatService.ChatData data) {
        String me = ChatService.get().linkedUserId;
        return me != null ? data.members.get(me) : null;
    }

    public String getId() {
        return data.id;
    }

    /** An individual chat without a topic is named after the peer. */
    public String getTopic() {
        User peer = data.topic == null ? getIndividualPeerMember() : null;
        return peer != null ? ((UserImpl) peer).getDisplayName() : data.topic;
    }

    public Map<String, String> getTags() {
        return data.tags;
    }

    public ChatDetail getChatDetail() {
        return new ChatDetail(data.id);
    }

    public User getOwner() {
        synchronized (ChatService.get()) {
            for (ChatService.MemberData member : data.members.values()) {
                if (member.accessType == MemberAccessType.OWNER) {
                    return new UserImpl(member.uniqueId);
                }
            }
        }
        return null;
    }

    public User getIndividualPeerMember() {
        if (!data.individual) {
            return null;
        }
        synchronized (ChatService.get()) {
            for (ChatService.MemberData member : data.members.values()) {
                if (!member.uniqueId.equals(ChatService.get().linkedUserId)) {
                    return new UserImpl(member.uniqueId);
                }
            }
        }
        return null;
    }

    public boolean isIndividualChat() {
        return data.individual;
    }

    public boolean isAccepted() {
        ChatService.MemberData member = mine(data);
        return member != null && member.accepted;
    }

    public boolean isMute() {
        ChatService.MemberData member = mine(data);
        return member != null && member.muted;
    }

    public boolean isFavorite() {
        ChatService.MemberData member = mine(data);
        return member != null && member.favorite;
    }

    public int getUnreadFeedCount() {
        String me = ChatService.get().linkedUserId;
        return me != null ? ChatService.get().unreadCount(me, data) : 0;
    }

    public long getLastFeedTimeStamp() {
        synchronized (ChatService.get()) {
            return data.feed.isEmpty() ? data.created : data.feed.get(data.feed.size() - 1).time;
        }
    }

    /** The last message's text, or the name of the last file shared. */
    public String getLastFeedContent() {
        synchronized (ChatService.get()) {
            if (data.feed.isEmpty()) {
                return "";
            }
            ChatService.FeedEntry entry = data.feed.get(data.feed.size() - 1);
            return entry.text != null ? entry.text : entry.fileName;
        }
    }

    public void setMute(final boolean mute, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().setMute(ChatService.get().me(), data.id, mute);
            return null;
        });
    }

    public void setFavorite(final boolean favorite, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().setFavorite(ChatService.get().me(), data.id, favorite);
            return null;
        });
    }

    /** Reports the local path of the chat's cover picture. */
    public void fetchCover(ApiCallback<String> callback) {
        ChatService.call(callback, () -> ChatService.get().cover(ChatService.get().me(), data.id));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chat && ((Chat) o).data.id.equals(data.id);
    }

    @Override
    public int hashCode() {
        return data.id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data.id);
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel in) {
            ChatService.ChatData data = ChatService.get().chatData(in.readString());
            return data != null ? new Chat(data) : null;
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
