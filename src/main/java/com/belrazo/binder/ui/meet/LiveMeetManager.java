package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The meet in progress: the user's own roster, the dial-in numbers, and whether the user is in
 * the VoIP channel with voice on. getInst() is null while no meet is live (the meeting screens
 * that start one are not part of this app).
 */
public class LiveMeetManager {
    private static final String TAG = "LiveMeetManager";

    private static LiveMeetManager inst;

    private SessionRoster myRoster;
    private final List<String> telephonyCallinNumbers = new ArrayList<>();
    private boolean voipJoined;
    private boolean voipJoinedBeforeLeave;
    private boolean voiceEnabled = true;

    public static LiveMeetManager getInst() {
        return inst;
    }

    /** Adds a line to the meet's log. */
    public static void postMeetLog(String message) {
        Log.i(TAG, "meet log: {}", message);
    }

    public SessionRoster getMyRoster() {
        return myRoster;
    }

    /** The meet's dial-in numbers. */
    public List<String> getTelephonyCallinNumbers() {
        return new ArrayList<>(telephonyCallinNumbers);
    }

    /** Leaves the VoIP channel (e.g. for a phone call), remembering whether the user was in it. */
    public void saveAndLeaveVoip() {
        voipJoinedBeforeLeave = voipJoined;
        voipJoined = false;
    }

    /** Rejoins the VoIP channel if saveAndLeaveVoip took the user out of it. */
    public void restoreVoip() {
        if (voipJoinedBeforeLeave) {
            voipJoined = true;
            voipJoinedBeforeLeave = false;
        }
    }

    public void disableVoiceInMeeting() {
        voiceEnabled = false;
    }

    public void enableVoiceInMeeting() {
        voiceEnabled = true;
    }
}
