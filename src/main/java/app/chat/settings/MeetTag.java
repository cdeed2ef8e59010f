package app.chat.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name/value tag of a meet record, written as {"name": ..., "value": ...}.
 */
public class MeetTag {
    String name;
    String value;

    public MeetTag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("value", value);
        return json;
    }
}
