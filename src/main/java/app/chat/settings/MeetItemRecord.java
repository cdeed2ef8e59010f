/*
 * Plain data record for a meet item, with factories for a flagged record and for a record carrying
 * one fixed tag pair, plus JSON conversion in both directions. Parsing reads fields from a nested
 * data object, while writing emits only the name and the tags, so id, revision, times and the flag
 * are not written back out.
 */
package app.chat.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetItemRecord {
    String name;
    String id;
    int revision;
    long createdTime;
    long updatedTime;

    boolean flagged;

    List<MeetTag> tags;

    /**
     * Starts with an empty mutable tag list so the factories and callers can add tags without a
     * null check.
     */
    public MeetItemRecord(String name) {
        this.name = name;
        this.tags = new ArrayList<>();
    }

    public static MeetItemRecord createFlagged(String name) {
        MeetItemRecord record = new MeetItemRecord(name);
        record.flagged = true;
        return record;
    }

    /**
     * Adds one tag built from two fixed strings; the tag goes out in the tags array of
     * toJsonObject.
     */
    public static MeetItemRecord createStreamBinder(String name) {
        MeetItemRecord record = new MeetItemRecord(name);
        record.tags.add(new MeetTag("MITEL_BINDER_TYPE","MITEL_STREAM"));
        return record;
    }

    /**
     * Returns null when the data object or its name is missing; if a later key fails, the record
     * comes back with the fields read so far and zero or null for the rest.
     */
    public static MeetItemRecord fromJson(JSONObject json) {
        MeetItemRecord record = null;
        try {
            JSONObject data = json.getJSONObject("data");
            record = new MeetItemRecord(data.getString("name"));
            record.id = data.getString("id");
            record.revision = data.getInt("revision");
            record.createdTime = data.getLong("created_time");
            record.updatedTime = data.getLong("updated_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return record;
    }

    public static JSONObject toJsonObject(MeetItemRecord item) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", item.name);

            // The tags array is written even when empty, so output always has a tags key alongside
            // name.
            JSONArray tags = new JSONArray();
            for (MeetTag tag: item.tags) {
                tags.put(tag.toJson());
            }
            json.putOpt("tags", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject toJson() {
        return MeetItemRecord.toJsonObject(this);
    }
}
