package contactparser;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.evrizo.mobile.android.contacts.json.VcardParserCallbackAPI3;
import com.evrizo.mobile.android.providers.ContactsProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the user's own presence document, {activity: {id, expiration, available}, note, role},
 * as the personal presence rows of ContactsProvider: type 5 the activity (data1 id, data2
 * available 1 or 0, data3 expiration or "never"), type 4 the note and type 6 the role (data1).
 */
public class JsonPresenceParser {

    private static final int TYPE_NOTE = 4;
    private static final int TYPE_ACTIVITY = 5;
    private static final int TYPE_ROLE = 6;

    private JsonPresenceParser() {
    }

    /**
     * Each part present in the document replaces the stored row of its type; parts the document
     * lacks are left as they are. Watchers of the presence rows, and of the personal details that
     * show them (the profile), are notified once at the end.
     */
    public static void parse(JSONObject presence, VcardParserCallbackAPI3 callback, ContentResolver resolver) {
        try {
            if (presence.has("activity") && !presence.isNull("activity")) {
                JSONObject activity = presence.getJSONObject("activity");
                ContentValues values = new ContentValues();
                values.put("data1", activity.getString("id"));
                values.put("data2", activity.optBoolean("available", true) ? 1 : 0);
                values.put("data3", activity.isNull("expiration") ? "never" : activity.optString("expiration", "never"));
                replaceRow(resolver, TYPE_ACTIVITY, values);
            }
            if (presence.has("note")) {
                ContentValues values = new ContentValues();
                values.put("data1", presence.isNull("note") ? "" : presence.getString("note"));
                replaceRow(resolver, TYPE_NOTE, values);
            }
            if (presence.has("role")) {
                ContentValues values = new ContentValues();
                values.put("data1", presence.isNull("role") ? null : presence.getString("role"));
                replaceRow(resolver, TYPE_ROLE, values);
            }
        } catch (JSONException e) {
            callback.onError(e);
        }
        resolver.notifyChange(ContactsProvider.PERSONAL_PRESENCE_URI, null);
        resolver.notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);
        resolver.notifyChange(ContactsProvider.PERSONAL_DETAILS_NO_FIELDS_URI, null);
        callback.onComplete();
    }

    private static void replaceRow(ContentResolver resolver, int type, ContentValues values) {
        values.put("type", type);
        String[] args = new String[]{Integer.toString(type)};
        if (resolver.update(ContactsProvider.PERSONAL_PRESENCE_URI, values, "type = ?", args) <= 0) {
            resolver.insert(ContactsProvider.PERSONAL_PRESENCE_URI, values);
        }
    }
}
