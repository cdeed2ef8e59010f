package vcard;

import android.content.ContentProviderOperation;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Receives the result of VcardParser.parseVcard: the parse error, if any, then the batch to
 * apply to ContactsProvider.
 */
public interface VcardParseListener {

    void onParseError(JSONException ex);

    void onOperationsReady(ArrayList<ContentProviderOperation> ops);
}
