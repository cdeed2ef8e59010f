package app.channel;

import android.provider.Settings;
import android.text.TextUtils;

import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.EvrizoApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Where and as whom an event channel connects: the poll URL, the client id sent as "t", the
 * device id, the capabilities it publishes and the push subscriptions it asks for.
 */
public interface ChatRoom {

    /** Identifies the account; a different id needs a new channel. */
    String getId();

    String getBaseUrl();

    String getDeviceId();

    String getClientId();

    Set<String> getPublishCaps();

    Set<String> getSubscriptions();

    SessionCallback getSessionCallback();

    /**
     * The signed-in user's channel: {server}/api/eventchannel/{domain}/{user}, polled with the
     * session ticket as client id. It publishes the MESSAGE capability (instant messages), asks
     * for no push subscriptions and needs no session confirmation.
     */
    class Impl implements ChatRoom {

        private final String ticket;
        private final String serverAddress;
        private final String language;
        private final Set<String> publishCaps = new HashSet<>(Collections.singleton("MESSAGE"));

        public Impl(String ticket, String serverAddress, String language) {
            this.ticket = ticket;
            this.serverAddress = serverAddress;
            this.language = language;
        }

        @Override
        public String getId() {
            return getBaseUrl() + "?t=" + ticket + (TextUtils.isEmpty(language) ? "" : "&lang=" + language);
        }

        @Override
        public String getBaseUrl() {
            return serverAddress + "/api/eventchannel/" + ContactsUris.getUserDomain() + "/" + ContactsUris.getUserName();
        }

        @Override
        public String getDeviceId() {
            return Settings.Secure.getString(EvrizoApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        @Override
        public String getClientId() {
            return ticket;
        }

        @Override
        public Set<String> getPublishCaps() {
            return publishCaps;
        }

        @Override
        public Set<String> getSubscriptions() {
            return new HashSet<>();
        }

        @Override
        public SessionCallback getSessionCallback() {
            return null;
        }
    }
}
