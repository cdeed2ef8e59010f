package parsing;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns directory contacts as the server sends them into contact rows for ContactsProvider
 * (column names as the provider's queries use them).
 */
public class JsonParticipantParser {

    private JsonParticipantParser() {
    }

    /**
     * Reads a contact list, {"contact": [...]}, and hands each contact to the callback. A reply
     * that is not such a list goes to onError.
     */
    public static void parseParticipants(String json, ParseCallback callback) {
        try {
            JSONArray contacts = new JSONObject(json).getJSONArray("contact");
            for (int i = 0; i < contacts.length(); i++) {
                callback.onParticipant(parse(contacts.getJSONObject(i)));
            }
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    public static void parse(String json, ParseCallback callback) {
        parseParticipants(json, callback);
    }

    /**
     * Hands the one contact to the callback.
     */
    public static void parseParticipant(JSONObject contact, ParseCallback callback) {
        callback.onParticipant(parse(contact));
    }

    /**
     * The row values of a contact, of a presence (held in "presence" or at the top level), or of
     * both. Only fields present in the JSON are set. "phoneNumbers" keeps its JSON array text.
     */
    public static ContentValues parse(JSONObject json) {
        ContentValues values = new ContentValues();
        putString(values, "id", json, "id");
        putString(values, "fname", json, "firstname");
        putString(values, "lname", json, "lastname");
        putString(values, "company", json, "company");
        putString(values, "pnumber", json, "preferredNumber");
        putString(values, "type", json, "type");
        putBoolean(values, "incall", json, "incall");
        putBoolean(values, "inlist", json, "inlist");
        putBoolean(values, "collaboration", json, "collaboration");
        putString(values, "imgver", json, "image");
        putString(values, "vcaver", json, "vcard");
        JSONArray phoneNumbers = json.optJSONArray("phoneNumbers");
        if (phoneNumbers != null) {
            values.put("phoneNumbers", phoneNumbers.toString());
        }

        JSONObject presence = json.optJSONObject("presence");
        if (presence == null) {
            presence = json;
        }
        JSONObject activity = presence.optJSONObject("activity");
        if (activity != null) {
            putString(values, "act_id", activity, "id");
            putString(values, "act_exp", activity, "expiration");
        }
        putBoolean(values, "avail", presence, "available");
        putBoolean(values, "idle", presence, "idle");
        putString(values, "note", presence, "note");
        putString(values, "role", presence, "role");
        JSONArray capabilities = presence.optJSONArray("capabilities");
        if (capabilities != null) {
            StringBuilder caps = new StringBuilder();
            for (int i = 0; i < capabilities.length(); i++) {
                if (i > 0) {
                    caps.append(',');
                }
                caps.append(capabilities.optString(i));
            }
            values.put("caps", caps.toString());
        }
        return values;
    }

    private static void putString(ContentValues values, String column, JSONObject json, String key) {
        if (json.has(key)) {
            values.put(column, json.isNull(key) ? null : json.optString(key));
        }
    }

    /**
     * Stored as "1" or "0".
     */
    private static void putBoolean(ContentValues values, String column, JSONObject json, String key) {
        if (json.has(key) && !json.isNull(key)) {
            values.put(column, json.optBoolean(key) ? "1" : "0");
        }
    }
}
