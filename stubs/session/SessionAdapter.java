package session;

import com.belrazo.sdk.common.impl.ChatService;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

/**
 * Stand-in for the chat SDK's session of the signed-in user, which can't be had here: finds users in
 * the directory of ChatService, by id or by (SIP) user name, the part of the id before any "@".
 */
public final class SessionAdapter {
    private static final SessionAdapter instance = new SessionAdapter();

    private SessionAdapter() {
    }

    public static SessionAdapter getInstance() {
        return instance;
    }

    /** Null when the directory has no such user. */
    public User findUserById(String userId) {
        ChatService service = ChatService.get();
        synchronized (service) {
            return service.users.containsKey(userId) ? new UserImpl(userId) : null;
        }
    }

    /** Null when no user of the directory has that name. */
    public User findUserByUsername(String userName) {
        if (userName == null) {
            return null;
        }
        ChatService service = ChatService.get();
        synchronized (service) {
            for (String id : service.users.keySet()) {
                int at = id.indexOf('@');
                if (userName.equalsIgnoreCase(at < 0 ? id : id.substring(0, at))) {
                    return new UserImpl(id);
                }
            }
        }
        return null;
    }
}
