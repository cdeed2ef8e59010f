package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.impl.ChatService;
import com.belrazo.sdk.common.impl.UserImpl;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a chat member as it was when the members
 * were fetched (access type and organisation), with the user's directory entry.
 */
public class ChatMember extends UserImpl {
    private final Chat.MemberAccessType accessType;
    private final String orgId;

    ChatMember(ChatService.MemberData member) {
        super(member.uniqueId);
        this.accessType = member.accessType;
        this.orgId = member.orgId;
    }

    public Chat.MemberAccessType getAccessType() {
        return accessType;
    }

    public String getOrgId() {
        return orgId;
    }
}
