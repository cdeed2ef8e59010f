package com.evrizo.mobile.android.contacts.json;

import org.json.JSONException;

/**
 * Told when a parse into the contacts provider stops on an error, and when it has finished.
 */
public interface VcardParserCallbackAPI3 {

    void onError(JSONException e);

    void onComplete();
}
