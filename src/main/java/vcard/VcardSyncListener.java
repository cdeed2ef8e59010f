package vcard;

import android.content.ContentProviderOperation;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Receives the result of VcardSyncHandler.sync: the parse error, if any, then the operations.
 */
public interface VcardSyncListener {

    void onError(JSONException e);

    void onComplete(ArrayList<ContentProviderOperation> ops);
}
