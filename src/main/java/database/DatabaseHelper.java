package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite database behind ContactsProvider: the directory contacts and their vCard rows and
 * photos, the personal presence, the legacy IM sessions and messages and the communication
 * history, with the views the provider reads.
 * <ul>
 * <li>contacts: one row per directory or personal contact, keyed by id; presence columns as
 * parsing.JsonParticipantParser writes them; imgSync/vcardSync hold UPDATING or the time of the
 * last sync.</li>
 * <li>data: the vCard rows of a contact (cid). type 1 name (data1 given, data2 family, data3 full
 * name), 3 e-mail (data1 address, data2 kind), 7 phone (data1 number, data2 kinds such as "cell"),
 * 8 to 14 directory fields (data1 value, data2 label), 15 note (data1), 100 organisation (data1
 * name, data2 unit), 101 address (data1 street, data2 locality, data3 postal code, data4 country,
 * data5 kind).</li>
 * <li>images: one avatar per contact (cid), full size in data and a thumbnail in thumb.</li>
 * <li>pers_pres: the user's own presence rows: type 4 note (data1), 5 activity (data1 id, data2
 * available, data3 expiration), 6 role (data1), 999 the sync row (data1 UPDATING or the time of the
 * last sync).</li>
 * <li>comhistory: history items (itemId, itemType as CommunicationHistoryProvider.CallType names,
 * contactId, number, displayName, startTime, data1 to data6, isSeen, hidden).</li>
 * </ul>
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contacts.db";
    private static final int DATABASE_VERSION = 1;

    /** The history columns with the contact's presence and the kind of the number. */
    private static final String HISTORY_SELECT = "SELECT comhistory.*, contacts.act_id AS act_id, contacts.avail AS avail, "
            + "contacts.incall AS incall, contacts.caps AS caps, contacts.collaboration AS collaboration, "
            + "(SELECT data.data2 FROM data WHERE data.type = 7 AND data.data1 = comhistory.number LIMIT 1) AS numbertype "
            + "FROM comhistory LEFT JOIN contacts ON comhistory.contactId = contacts.id";

    /** The own presence rows with no contact id, for the personal details views. */
    private static final String PRESENCE_SELECT = "SELECT _id, NULL AS cid, type, data1, data2, data3 FROM pers_pres WHERE type NOT IN (-1, 999)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, fname TEXT, lname TEXT, "
                + "company TEXT, pnumber TEXT, type TEXT, incall TEXT, inlist TEXT DEFAULT '0', collaboration TEXT, "
                + "act_id TEXT, act_exp TEXT, note TEXT, avail TEXT, idle TEXT, caps TEXT, role TEXT, imgver TEXT, "
                + "vcaver TEXT, imgSync TEXT, vcardSync TEXT, contactSync TEXT, contactStatus TEXT, phoneNumbers TEXT, "
                + "lastMatch TEXT, timestamp INTEGER, lastSeen INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, type INTEGER, data1 TEXT, "
                + "data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
        db.execSQL("CREATE INDEX data_cid ON data (cid)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT UNIQUE, type TEXT, data BLOB, thumb BLOB)");
        db.execSQL("CREATE TABLE pers_pres (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("CREATE TABLE imsessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, dispName TEXT, localCpt TEXT, "
                + "remoteCpt TEXT, replyTo TEXT, active INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE immessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT, cid TEXT, mType TEXT, "
                + "mData TEXT, mId TEXT, time INTEGER, isRead INTEGER)");
        db.execSQL("CREATE TABLE managers (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, data1 TEXT)");
        db.execSQL("CREATE TABLE comhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemId TEXT, itemType TEXT, contactId TEXT, "
                + "number TEXT, displayName TEXT, startTime TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, "
                + "data5 TEXT, data6 TEXT, isSeen TEXT, hidden TEXT)");

        db.execSQL("CREATE VIEW view_contact_details AS SELECT * FROM data");
        db.execSQL("CREATE VIEW view_personal_details AS " + PRESENCE_SELECT
                + " UNION ALL SELECT _id, cid, type, data1, data2, data3 FROM data WHERE type IN (3, 7, 8, 9, 10, 11, 12, 13, 14)"
                + " ORDER BY type");
        db.execSQL("CREATE VIEW view_personal_details_no_fields AS " + PRESENCE_SELECT
                + " UNION ALL SELECT _id, cid, type, data1, data2, data3 FROM data WHERE type IN (3, 7)"
                + " ORDER BY type");
        db.execSQL("CREATE VIEW view_log_with_presence_and_number_type AS " + HISTORY_SELECT
                + " ORDER BY startTime DESC");
        db.execSQL("CREATE VIEW view_missed_calls AS " + HISTORY_SELECT
                + " WHERE itemType = 'MISSED_CALL' ORDER BY startTime DESC");
        db.execSQL("CREATE VIEW view_voicemail AS " + HISTORY_SELECT
                + " WHERE itemType = 'VOICEMAIL' ORDER BY startTime DESC");
        db.execSQL("CREATE VIEW view_inbox AS " + HISTORY_SELECT
                + " WHERE itemType IN ('VOICEMAIL', 'RECORDING', 'FAX') ORDER BY startTime DESC");
        db.execSQL("CREATE VIEW view_inbox_no_voicemail AS " + HISTORY_SELECT
                + " WHERE itemType IN ('RECORDING', 'FAX') ORDER BY startTime DESC");
    }

    /**
     * The tables are a cache of the server's data, so an upgrade starts them afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String view : new String[]{"view_contact_details", "view_personal_details", "view_personal_details_no_fields",
                "view_log_with_presence_and_number_type", "view_missed_calls", "view_voicemail", "view_inbox",
                "view_inbox_no_voicemail"}) {
            db.execSQL("DROP VIEW IF EXISTS " + view);
        }
        for (String table : new String[]{"contacts", "data", "images", "pers_pres", "imsessions", "immessages", "managers",
                "comhistory"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Drops the cached directory contacts that are neither in the user's list nor personal, with
     * their vCard rows and photos. Returns the number of rows deleted.
     */
    public int purge() {
        SQLiteDatabase db = getWritableDatabase();
        String cached = "(inlist IS NULL OR inlist != '1') AND (type IS NULL OR type != ?)";
        String[] args = new String[]{"PERSONAL"};
        int count = db.delete("data", "cid IN (SELECT id FROM contacts WHERE " + cached + ")", args);
        count += db.delete("images", "cid IN (SELECT id FROM contacts WHERE " + cached + ")", args);
        count += db.delete("contacts", cached, args);
        return count;
    }
}
