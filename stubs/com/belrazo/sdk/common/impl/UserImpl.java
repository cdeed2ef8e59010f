package com.belrazo.sdk.common.impl;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a user, read from the directory of
 * ChatService by unique id. Users are equal when their unique ids are.
 */
public class UserImpl implements User {
    private final String uniqueId;

    public UserImpl(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    private ChatService.UserData entry() {
        return ChatService.get().user(uniqueId);
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isMyself() {
        return TextUtils.equals(uniqueId, ChatService.get().linkedUserId);
    }

    @Override
    public void fetchAvatar(ApiCallback<String> callback) {
        ChatService.call(callback, () -> {
            String path = entry().avatarPath;
            if (path == null) {
                throw new ChatService.Failure(ChatService.ERROR_NOT_FOUND, "no avatar");
            }
            return path;
        });
    }

    public String getFirstName() {
        return entry().firstName;
    }

    public String getLastName() {
        return entry().lastName;
    }

    public String getTitle() {
        return entry().title;
    }

    /** This user as the binder model sees a user, read from the directory of ChatService. */
    public UserObject getUserObject() {
        return new UserObject() {
            @Override
            public String getUniqueId() {
                return uniqueId;
            }

            @Override
            public String getFirstName() {
                return UserImpl.this.getFirstName();
            }

            @Override
            public String getLastName() {
                return UserImpl.this.getLastName();
            }

            @Override
            public String getJobTitle() {
                return UserImpl.this.getTitle();
            }

            @Override
            public String getOrgId() {
                return entry().orgId;
            }

            @Override
            public boolean isMyself() {
                return UserImpl.this.isMyself();
            }
        };
    }

    /** "first last", else whichever name is known, else the unique id. */
    public String getDisplayName() {
        String name = TextUtils.join(" ", new String[]{TextUtils.isEmpty(getFirstName()) ? "" : getFirstName(),
                TextUtils.isEmpty(getLastName()) ? "" : getLastName()}).trim();
        return TextUtils.isEmpty(name) ? uniqueId : name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && TextUtils.equals(uniqueId, ((User) o).getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId != null ? uniqueId.hashCode() : 0;
    }
}
