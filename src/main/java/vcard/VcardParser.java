/*
 * Keeps one shared parser that hands a vCard's JSON and origin id to its VcardHelperAPI5 handler.
 * It passes the handler's error or finished operations on, unchanged, to the caller's
 * VcardParseListener.
 */
package vcard;

import android.content.ContentProviderOperation;

import com.evrizo.mobile.android.contacts.json.VcardHelperAPI5;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Entry point for storing a contact's vCard: hands the JSON to the vCard handler and reports to a
 * VcardParseListener.
 */
public class VcardParser {

    private static VcardParser instance;

    private final VcardSyncHandler handler = new VcardHelperAPI5();

    private VcardParser() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized VcardParser getInstance() {
        if (instance == null) {
            instance = new VcardParser();
        }
        return instance;
    }

    public void parseVcard(String json, String originId, final VcardParseListener listener) {
        // Each call gets its own adapter, so the one shared handler can report to a different
        // listener per parse.
        handler.sync(json, originId, new VcardSyncListener() {
            @Override
            public void onError(JSONException e) {
                listener.onParseError(e);
            }

            @Override
            public void onComplete(ArrayList<ContentProviderOperation> ops) {
                listener.onOperationsReady(ops);
            }
        });
    }
}
