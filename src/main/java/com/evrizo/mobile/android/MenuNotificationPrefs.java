/*
 * Persists three on/off flags, for chats, the call log and voicemail, in a private
 * SharedPreferences file named menu_notifications.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;

public class MenuNotificationPrefs {
    final String prefsName = "menu_notifications";
    final String keyChats = "chats";
    final String keyCallLog = "calllog";
    final String keyVoicemail = "voicemail";

    /**
     * Opened once in the constructor; each setter writes through an editor with apply, so getters
     * see the new value at once while the disk write happens in the background.
     */
    private SharedPreferences prefs = null;

    public MenuNotificationPrefs(Context context) {

        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

    }

    public void setCallLogEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyCallLog, enabled);
        editor.apply();
    }

    public void setChatsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyChats, enabled);
        editor.apply();
    }

    public void setVoicemailEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyVoicemail, enabled);
        editor.apply();
    }

    /**
     * Each getter returns false when its key has never been set.
     */
    public boolean isCallLogEnabled() {
        return prefs.getBoolean(keyCallLog, false);
    }

    public boolean isChatsEnabled() {
        return prefs.getBoolean(keyChats, false);
    }

    public boolean isVoicemailEnabled() {
        return prefs.getBoolean(keyVoicemail, false);
    }
}
