package parsing;

import android.content.ContentValues;

import org.json.JSONException;

/**
 * Receives each contact row that JsonParticipantParser reads, and the error that stops it.
 */
public interface ParseCallback {

    void onParticipant(ContentValues participant);

    void onError(JSONException e);
}
