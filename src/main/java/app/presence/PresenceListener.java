/*
 * Receives presence results: single events, event lists, success, and failures with a numeric code
 * and reason.
 */
package app.presence;

import com.evrizo.mobile.android.presence.PresenceEvent;

import java.util.ArrayList;

public interface PresenceListener {

    void onEvent(PresenceEvent event);
    void onEventList(ArrayList<PresenceEvent> presenceEvent);
    void onSuccess();
    void onFailure(int code, String reason);

}
