/*
 * Exposes four history paths under its own authority and forwards each operation to the matching
 * ContactsProvider URI through the app's ContentResolver, so it keeps no data of its own. A
 * UriMatcher turns each path into a code from 1 to 4, and delete, query, update and getType each
 * switch on that code. insert ignores the URI and always writes to ContactsProvider.HISTORY_URI.
 * Queries on the three readable views register their cursor on the main history URI, so a change
 * there refreshes all three.
 */
package com.evrizo.mobile.android.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CommunicationHistoryProvider extends ContentProvider {
    /**
     * The provider's authority, repeated by its manifest entry.
     */
    public static final String AUTHORITY = "com.evrizo.mobile.android.communication_history";
    /**
     * Each path here must equal the one registered with URI_MATCHER below, or calls on that URI
     * reach the default branch of every switch.
     */
    public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/history");
    public static final Uri MISSED_CALLS_URI = Uri.parse("content://" + AUTHORITY + "/missed_calls");
    public static final Uri VOICEMAILS_URI = Uri.parse("content://" + AUTHORITY + "/voicemails");
    public static final Uri HISTORY_RAW_URI = Uri.parse("content://" + AUTHORITY + "/history_raw");
    /**
     * With NO_MATCH as the root code, an unregistered path matches -1 and falls to each switch's
     * default case.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "history", 1);
        URI_MATCHER.addURI(AUTHORITY, "missed_calls", 2);
        URI_MATCHER.addURI(AUTHORITY, "voicemails", 3);
        URI_MATCHER.addURI(AUTHORITY, "history_raw", 4);
    }

    /**
     * Codes 1 to 3 all forward to ContactsProvider.HISTORY_URI with the caller's selection
     * unchanged, and only code 4 goes to the raw URI. An unknown URI deletes nothing and returns 0
     * instead of throwing.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
            case 2:
            case 3:
                return getContext().getContentResolver().delete(ContactsProvider.HISTORY_URI, selection, selectionArgs);
            case 4:
                return getContext().getContentResolver().delete(ContactsProvider.HISTORY_RAW_URI, selection, selectionArgs);
            default:
                return 0;
        }
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        // The values are copied so the caller's object is not passed on, and a null argument
        // becomes an empty set. The uri argument is never consulted, so every path inserts into
        // the same history URI.
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        return getContext().getContentResolver().insert(ContactsProvider.HISTORY_URI, values);
    }

    public boolean onCreate() {
        // There is no state to prepare because every call is forwarded, so start-up always reports
        // success.
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                Cursor cursor = getContext().getContentResolver().query(ContactsProvider.HISTORY_URI, projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), ContactsProvider.HISTORY_URI);
                return cursor;
            case 2:
                cursor = getContext().getContentResolver().query(ContactsProvider.MISSED_CALLS_URI, projection, selection, selectionArgs, sortOrder);
                // Missed calls are watched on HISTORY_URI, not MISSED_CALLS_URI, so notifications
                // sent for the full history also reach this cursor.
                cursor.setNotificationUri(getContext().getContentResolver(), ContactsProvider.HISTORY_URI);
                return cursor;
            case 3:
                cursor = getContext().getContentResolver().query(ContactsProvider.VOICEMAILS_URI, projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), ContactsProvider.HISTORY_URI);
                return cursor;
            // The raw path is accepted by delete and getType but cannot be queried here, so it
            // throws like an unknown URI.
            case 4:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The raw path and unknown URIs update nothing and return 0. The three views all write through
     * the single history URI.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
            case 2:
            case 3:
                return getContext().getContentResolver().update(ContactsProvider.HISTORY_URI, values, selection, selectionArgs);
            default:
                return 0;
        }
    }

    /**
     * Every known path is described as a directory type, and an unknown URI yields null.
     */
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.evrizo.history";
            case 2:
                return "vnd.android.cursor.dir/vnd.evrizo.history.missed_calls";
            case 3:
                return "vnd.android.cursor.dir/vnd.evrizo.history.voicemails";
            case 4:
                return "vnd.android.cursor.dir/vnd.evrizo.history.history_raw";
            default:
                return null;
        }
    }

    public enum CallType {
        MISSED_CALL,
        INCOMING_CALL,
        OUTGOING_CALL,
        VOICEMAIL,
        FAX,
        RECORDING,
        IM
    }
}
