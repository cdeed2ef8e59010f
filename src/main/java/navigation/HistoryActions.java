package navigation;

import android.app.Activity;
import android.content.Context;

import calllog.HistorySync;

/**
 * The history actions that screens outside the call log take on a contact's or number's
 * communication history: refresh it when something may have added to it (screen on, a call or
 * transfer ended, a contact opened), mark a voicemail or recording played, and delete an item.
 * The work is done by calllog.HistorySync against the server's communication log.
 */
public class HistoryActions {

    /** The screen came on: fetch what arrived meanwhile. */
    public static void refreshOnScreenOn(Context context) {
        refresh(context);
    }

    /** The call screen has no call left: fetch the finished call's history item. */
    public static void refreshAfterCall(Activity activity) {
        if (activity != null) {
            refresh(activity);
        }
    }

    /** A contact's details are (re)loaded: bring the history they show up to date. */
    public static void refreshForContact(Activity activity) {
        if (activity != null) {
            refresh(activity);
        }
    }

    /** Reloads the newest history items of every type. */
    public static void refresh(Context context) {
        HistorySync.syncHistory(context, "", false);
    }

    /** Playback of a voicemail or recording started: the item with this id counts as listened. */
    public static void markPlaybackStarted(Context context, String itemId) {
        markAsPlayed(context, itemId);
    }

    public static void markAsPlayed(Context context, String itemId) {
        HistorySync.markAsPlayed(context, itemId);
    }

    public static void delete(Context context, String itemId) {
        HistorySync.deleteItem(context, itemId);
    }

    public static void delete(Context context, String itemId, String conversationId) {
        HistorySync.deleteItem(context, itemId, conversationId);
    }
}
