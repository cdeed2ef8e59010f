package com.evrizo.mobile.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evrizo.mobile.android.AvatarSyncManager;
import com.evrizo.mobile.android.ContactSyncManager;
import com.evrizo.mobile.android.ContactsManager;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PersonalPresenceManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;

import database.DatabaseHelper;

public class ContactsProvider extends ContentProvider
{
  /**
   * The provider's authority. The manifest's provider entry and ContactSyncManager's batch use
   * the same value.
   */
  public static final String AUTHORITY = "com.evrizo.mobile.android.contact";
  public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/history");
  public static final Uri MISSED_CALLS_URI = Uri.parse("content://" + AUTHORITY + "/missed_calls");
  public static final Uri VOICEMAILS_URI = Uri.parse("content://" + AUTHORITY + "/voicemails");
  public static final Uri INBOX_URI = Uri.parse("content://" + AUTHORITY + "/inbox");
  public static final Uri INBOX_NO_VOICEMAIL_URI = Uri.parse("content://" + AUTHORITY + "/inbox_no_voicemail");
  public static final Uri HISTORY_RAW_URI = Uri.parse("content://" + AUTHORITY + "/history_raw");
  public static final Uri CONTACTS_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
  public static final Uri DELETE_URI = Uri.parse("content://" + AUTHORITY + "/delete");
  public static final Uri VCARD_URI = Uri.parse("content://" + AUTHORITY + "/vcard");
  public static final Uri IMAGE_URI = Uri.parse("content://" + AUTHORITY + "/image");
  public static final Uri PERSONAL_PRESENCE_URI = Uri.parse("content://" + AUTHORITY + "/personal_presence");
  public static final Uri PERSONAL_PRESENCE_PREFIX_URI = Uri.parse("content://" + AUTHORITY + "/personal_presence_");
  public static final Uri PERSONAL_DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/personal_details");
  public static final Uri PERSONAL_DETAILS_NO_FIELDS_URI = Uri.parse("content://" + AUTHORITY + "/personal_details_no_fields");
  public static final Uri RAW_CONTACTS_URI = Uri.parse("content://" + AUTHORITY + "/raw_contacts"); 
  public static final Uri RAW_DATA_URI = Uri.parse("content://" + AUTHORITY + "/raw_data");
  public static final Uri IMSESSIONS_URI = Uri.parse("content://" + AUTHORITY + "/imsessions");
  public static final Uri IMMESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/immessages");
  public static final Uri UNREAD_URI = Uri.parse("content://" + AUTHORITY + "/unread");

  private static final UriMatcher URI_MATCHER;

  private SQLiteDatabase database;
  private DatabaseHelper helper;

  public enum SyncState {
    UPDATING,
    POSTING,
    DELETING
  }

  private final static int CONTACTS_DETAIL = 1;
  private final static int CONTACTS = 2;
  private final static int CONTACT_DETAILS = 3;
  private final static int SEARCH_SUGGEST = 4;
  private final static int CONTACT_IMAGE = 6;
  private final static int RAW_CONTACTS = 7;
  private final static int RAW_DATA = 8;
  private final static int PERSONAL_PRESENCE = 9;
  private final static int PERSONAL_PRESENCE_DETAIL = 13;
  private final static int PERSONAL_DETAILS = 10;
  private final static int PERSONAL_DETAILS_NO_FIELDS = 24;
  private final static int DELETE = 12;
  private final static int GET_IMSESSIONS = 14;
  private final static int GET_IMSESSION = 16;
  private final static int GET_IMMESSAGES = 15;
  private final static int GET_IMMESSAGE = 17;
  private final static int UNREAD = 18;
  private final static int HISTORY = 19;
  private final static int MISSED_CALLS = 20;
  private final static int VOICEMAILS = 21;
  private final static int HISTORY_RAW = 22;
  private final static int DIRECTORIES = 23;
  private final static int INBOX = 25;
  private final static int INBOX_NO_VOICEMAIL = 26;

  private static final String[] IMMESSAGE_COLUMNS = new String[]{
    "session",
    "cid",
    "mType",
    "time",
    "mData",
    "mId"
  };

  static {
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    URI_MATCHER.addURI(AUTHORITY, "image/*", CONTACT_IMAGE);
    URI_MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
    URI_MATCHER.addURI(AUTHORITY, "contacts/*", CONTACTS_DETAIL);
    URI_MATCHER.addURI(AUTHORITY, "vcard/*", CONTACT_DETAILS);
    URI_MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
    URI_MATCHER.addURI(AUTHORITY, "raw_data", RAW_DATA);
    URI_MATCHER.addURI(AUTHORITY, "personal_presence", PERSONAL_PRESENCE);
    URI_MATCHER.addURI(AUTHORITY, "personal_presence_", PERSONAL_PRESENCE_DETAIL);
    URI_MATCHER.addURI(AUTHORITY, "personal_details", PERSONAL_DETAILS);
    URI_MATCHER.addURI(AUTHORITY, "personal_details_no_fields", PERSONAL_DETAILS_NO_FIELDS);
    URI_MATCHER.addURI(AUTHORITY, "delete", DELETE);
    URI_MATCHER.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
    URI_MATCHER.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
    URI_MATCHER.addURI(AUTHORITY, "imsessions", GET_IMSESSIONS);
    URI_MATCHER.addURI(AUTHORITY, "imsessions/*", GET_IMSESSION);
    URI_MATCHER.addURI(AUTHORITY, "immessages", GET_IMMESSAGES);
    URI_MATCHER.addURI(AUTHORITY, "immessages/*", GET_IMMESSAGE);
    URI_MATCHER.addURI(AUTHORITY, "unread", UNREAD);
    URI_MATCHER.addURI(AUTHORITY, "history", HISTORY);
    URI_MATCHER.addURI(AUTHORITY, "missed_calls", MISSED_CALLS);
    URI_MATCHER.addURI(AUTHORITY, "voicemails", VOICEMAILS);
    URI_MATCHER.addURI(AUTHORITY, "inbox", INBOX);
    URI_MATCHER.addURI(AUTHORITY, "history_raw", HISTORY_RAW);
    URI_MATCHER.addURI(AUTHORITY, "directories", DIRECTORIES);
    URI_MATCHER.addURI(AUTHORITY, "inbox_no_voicemail", INBOX_NO_VOICEMAIL);
  }

  public ContactsProvider()
  {		
  }

  @Override
  public boolean onCreate() 
  {
    helper = new DatabaseHelper(getContext());
    database = helper.getWritableDatabase();
    return (database == null) ? false : true;
  }

  private Cursor queryContacts(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2) {
    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("contacts");

    String str = paramUri.getLastPathSegment().toLowerCase() + "%";

    localSQLiteQueryBuilder.setTables("contacts LEFT JOIN data ON contacts.id = data.cid");
    localSQLiteQueryBuilder.setDistinct(true);

    String[] arrayOfString1 = new String[4];
    arrayOfString1[0] = str;
    arrayOfString1[1] = str;
    arrayOfString1[2] = str;
    arrayOfString1[3] = str;

    String[] arrayOfString2 = new String[21];
    arrayOfString2[0] = "contacts._id AS _id";
    arrayOfString2[1] = "id";
    arrayOfString2[2] = "fname";
    arrayOfString2[3] = "lname";
    arrayOfString2[4] = "company";
    arrayOfString2[5] = "pnumber";
    arrayOfString2[6] = "incall";
    arrayOfString2[7] = "contacts.type AS type";
    arrayOfString2[8] = "inlist";
    arrayOfString2[9] = "act_id";
    arrayOfString2[10] = "act_exp";
    arrayOfString2[11] = "note";
    arrayOfString2[12] = "avail";
    arrayOfString2[13] = "idle";
    arrayOfString2[14] = "caps";
    arrayOfString2[15] = "imgver";
    arrayOfString2[16] = "vcaver";
    arrayOfString2[17] = "role";
    arrayOfString2[18] = "vcardSync";
    arrayOfString2[19] = "imgSync";
    arrayOfString2[20] = "collaboration";

    Cursor localCursor = localSQLiteQueryBuilder.query(this.database, arrayOfString2, "(lastMatch LIKE ? ) OR (fname LIKE ? ) OR ( lname LIKE ? ) OR ( data.type IN (8,9,10,11,12,13,100,3) AND data1 LIKE ? )", arrayOfString1, null, null, paramString2);
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
    return localCursor;
  }

  private Cursor queryContactsInList(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    ContactsManager.getInstance().queueSync("");
    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("contacts");
    if ((paramString2 == null) || ("".equals(paramString2))) {
      paramString2 = "fname";
    }
    Cursor localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, "inlist = 1", paramArrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
    return localCursor;
  }

  private Cursor queryImages(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    Cursor localCursor = database.query("contacts", new String[]{"imgSync", "imgver"},
            "id = ?", new String[] { (String)paramUri.getPathSegments().get(1) }, null, null, null);
    if (localCursor != null) {
      try {
        if (localCursor.getCount() > 0) {
          localCursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(localCursor.getString(localCursor.getColumnIndex("imgSync")))) {
            String str = paramUri.getLastPathSegment().toLowerCase();
            // A missing version or the text "null" is passed on as null
            String version = null;
            if ((!localCursor.isNull(localCursor.getColumnIndex("imgver"))) && (!"null".equals(localCursor.getString(localCursor.getColumnIndex("imgver"))))) {
              version = localCursor.getString(localCursor.getColumnIndex("imgver"));
            }
            AvatarSyncManager.getInstance().loadAvatar(str, version);
          }
        }
      }
      finally {
        localCursor.close();
      }
    }

    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("images");
    localSQLiteQueryBuilder.appendWhere("cid = ");
    localSQLiteQueryBuilder.appendWhereEscapeString((String)paramUri.getPathSegments().get(1));
    localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
    return localCursor;
  }

  private Cursor queryPersonalDetails(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    PersonalPresenceManager.getInstance().requestUpdate(true, false);
    Cursor localCursor = database.query("pers_pres", null, "type = ?", new String[] { Integer.toString(999) }, null, null, null);
    if (localCursor != null) {
      try {
        if (localCursor.getCount() > 0) {
          localCursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(localCursor.getString(localCursor.getColumnIndex("data1")))) {
            ContactSyncManager.getInstance().syncContact(AppSettings.getInstance().getUserAddress());
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("data1", Long.valueOf(System.currentTimeMillis()));
            database.update("pers_pres", localContentValues, "type = ?", new String[] { "999" });
          }
        }
      }
      finally {
        localCursor.close();
      }
    }

    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("view_personal_details");
    localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(EvrizoApplication.getInstance().getContentResolver(), VCARD_URI);
    return localCursor;
  }

  private Cursor queryPersonalDetailsNoFields(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    PersonalPresenceManager.getInstance().requestUpdate(true, false);
    Cursor localCursor = this.database.query("pers_pres", null, "type = ?", new String[] { Integer.toString(999) }, null, null, null);
    if (localCursor != null) {
      try {
        if (localCursor.getCount() > 0) {
          localCursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(localCursor.getString(localCursor.getColumnIndex("data1")))) {
            ContactSyncManager.getInstance().syncContact(AppSettings.getInstance().getUserAddress());
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("data1", Long.valueOf(System.currentTimeMillis()));
            database.update("pers_pres", localContentValues, "type = ?", new String[] { "999" });
          }
        }
      }
      finally {
        localCursor.close();
      }
    }

    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("view_personal_details_no_fields");
    localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(EvrizoApplication.getInstance().getContentResolver(), VCARD_URI);
    return localCursor;
  }

  private Cursor queryPersonalPresence(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2) {
    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("pers_pres");
    Cursor localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
    return localCursor;
  }

  private Cursor querySuggestions(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2) {
    String str = paramUri.getLastPathSegment().toLowerCase() + "%";

    String[] arrayOfString1 = new String[3];
    arrayOfString1[0] = "fname || ' ' || lname AS suggest_text_1";
    arrayOfString1[1] = "pnumber AS suggest_text_2";
    arrayOfString1[2] = "id";

    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("contacts LEFT JOIN data ON contacts.id = data.cid");
    localSQLiteQueryBuilder.setDistinct(true);

    String[] arrayOfString2 = new String[2];
    arrayOfString2[0] = str;
    arrayOfString2[1] = str;

    Cursor localCursor = localSQLiteQueryBuilder.query(this.database, arrayOfString1, "((fname LIKE ? ) OR ( lname LIKE ? ))", arrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);

    String[] arrayOfString3 = new String[4];
    arrayOfString3[0] = "_id"; 
    arrayOfString3[1] = "suggest_text_1";
    arrayOfString3[2] = "suggest_text_2";
    arrayOfString3[3] = "suggest_icon_1";

    MatrixCursor localMatrixCursor = new MatrixCursor(arrayOfString3);
    try
    {
      int i = 0;
      while (localCursor.moveToNext()) {
        Object[] arrayOfObject = new Object[4];
        arrayOfObject[0] = Integer.valueOf(i++);
        arrayOfObject[1] = localCursor.getString(localCursor.getColumnIndex("suggest_text_1"));
        arrayOfObject[2] = localCursor.getString(localCursor.getColumnIndex("suggest_text_2"));

        arrayOfObject[3] = Uri.withAppendedPath(IMAGE_URI,localCursor.getString(localCursor.getColumnIndex("id")));
        localMatrixCursor.addRow(arrayOfObject);
      }
    }
    finally {
      localCursor.close();
    }
    return localMatrixCursor;
  }

  private Cursor queryContactDetails(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2) {
    Cursor localCursor = database.query("contacts", new String[]{"vcardSync", "vcaver"},
            "id = ?", new String[] { (String)paramUri.getPathSegments().get(1) }, null, null, null);
    if (localCursor != null) {
      try {
        if ((localCursor != null) && (localCursor.getCount() > 0)) {
          localCursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(localCursor.getString(localCursor.getColumnIndex("vcardSync")))) {
            ContactSyncManager.getInstance().syncContact(paramUri.getLastPathSegment().toLowerCase());
          }
        }
      }
      finally {
        localCursor.close();
      }
    }

    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables("view_contact_details");
    localSQLiteQueryBuilder.appendWhere("cid = ");
    localSQLiteQueryBuilder.appendWhereEscapeString((String)paramUri.getPathSegments().get(1));
    localSQLiteQueryBuilder.appendWhere(" AND type IN (1,2,3,6,7,8,9,10,11,12,13,14,15,100,101)");
    localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, "type");
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
    return localCursor;
  }

  @Override
  public Cursor query(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2) {
    String historyView;
    switch (URI_MATCHER.match(paramUri)) {
      case CONTACTS_DETAIL:
        return queryContacts(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case CONTACTS:
        return queryContactsInList(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case CONTACT_DETAILS:
        return queryContactDetails(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case SEARCH_SUGGEST:
        return querySuggestions(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case CONTACT_IMAGE:
        return queryImages(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case RAW_CONTACTS: {
        SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
        localSQLiteQueryBuilder.setTables("contacts");
        return localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
      }
      case PERSONAL_PRESENCE:
        return queryPersonalPresence(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case PERSONAL_DETAILS:
        return queryPersonalDetails(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case PERSONAL_PRESENCE_DETAIL: {
        SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
        localSQLiteQueryBuilder.setTables("pers_pres");
        return localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
      }
      case GET_IMSESSIONS:
      case GET_IMMESSAGES:
      case GET_IMSESSION:
      case UNREAD:
        return queryIm(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case HISTORY:
        historyView = "view_log_with_presence_and_number_type";
        break;
      case MISSED_CALLS:
        historyView = "view_missed_calls";
        break;
      case VOICEMAILS:
        historyView = "view_voicemail";
        break;
      case HISTORY_RAW:
        historyView = "comhistory";
        break;
      case DIRECTORIES:
        return null;
      case PERSONAL_DETAILS_NO_FIELDS:
        return queryPersonalDetailsNoFields(paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
      case INBOX:
        historyView = "view_inbox";
        break;
      case INBOX_NO_VOICEMAIL:
        historyView = "view_inbox_no_voicemail";
        break;
      default: {
        SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
        localSQLiteQueryBuilder.setTables("data");
        return localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
      }
    }

    // Communication history queries are notified through the history provider's URI
    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    localSQLiteQueryBuilder.setTables(historyView);
    Cursor localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.HISTORY_URI);
    return localCursor;
  }

  @Override
  public int delete(Uri paramUri, String paramString, String[] paramArrayOfString) {
    int i = 0;
    switch (URI_MATCHER.match(paramUri)) {
      case CONTACTS_DETAIL: 
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("contactSync", ContactsProvider.SyncState.DELETING.name());
        update(paramUri, localContentValues, "", new String[0]);

        Cursor localCursor = this.database.query("contacts", null, "id = ?", new String[] { paramUri.getLastPathSegment().toLowerCase() }, null, null, null);
        if (localCursor != null) {
          try {
            if ((localCursor.moveToFirst()) && 
              (localCursor.getString(localCursor.getColumnIndex("type")).equals("PERSONAL"))) {
              database.delete("contacts", "id = ?", new String[] { paramUri.getLastPathSegment().toLowerCase() });
            }
          }
          finally
          {
            localCursor.close();
          }
        }

        ContactsManager.getInstance().deleteContact(paramUri.getLastPathSegment().toLowerCase());
        break;
      case GET_IMSESSIONS: 
      case GET_IMMESSAGES: 
      case GET_IMSESSION: 
      case UNREAD: 
        i = deleteIm(paramUri, paramString, paramArrayOfString);
        break;
      case RAW_CONTACTS: 
        i = database.delete("contacts", paramString, paramArrayOfString);
        break;
      case CONTACT_IMAGE: 
        i = database.delete("images", "cid = ?", new String[] { (String)paramUri.getPathSegments().get(1) });
        break;
      case CONTACT_DETAILS: 
        i = database.delete("data", "cid = ?", new String[] { (String)paramUri.getPathSegments().get(1) });
        break;
      case RAW_DATA: 
        i = database.delete("data", paramString, paramArrayOfString);
        break;
      case PERSONAL_PRESENCE: 
        i = database.delete("pers_pres", paramString, paramArrayOfString);
        break;
      case DELETE: 
        database.execSQL("DELETE FROM contacts");
        database.execSQL("DELETE FROM data");
        database.execSQL("DELETE FROM images");
        database.execSQL("DELETE FROM pers_pres");
        database.execSQL("DELETE FROM immessages");
        database.execSQL("DELETE FROM imsessions");
        database.execSQL("DELETE FROM managers");
        break;
      case HISTORY:
      case MISSED_CALLS:
      case VOICEMAILS:
      case INBOX:
        case INBOX_NO_VOICEMAIL:
        i = database.delete("comhistory", paramString, paramArrayOfString);
        break;
      case HISTORY_RAW: 
        i = database.delete("comhistory", paramString, paramArrayOfString);
        break;
    }

    return i;
  }

  @Override
  public Uri insert(Uri paramUri, ContentValues paramContentValues) {
    Object localObject = null;

    switch (URI_MATCHER.match(paramUri)) {
      case CONTACTS: 
      case CONTACTS_DETAIL: 
        long l1 = database.insert("contacts", "null", paramContentValues);
        if (l1 > 0L) {
          return ContentUris.withAppendedId(CONTACTS_URI, l1);
        }
        break;
      // A failed insert leaves its table's case and returns null
      case CONTACT_DETAILS: 
        long l2 = database.insert("data", "null", paramContentValues);
        if (l2 > 0L) {
          return ContentUris.withAppendedId(VCARD_URI, l2);
        }
        break;
      case CONTACT_IMAGE: 
        long l4 = database.insert("images", "null", paramContentValues);
        if (l4 > 0L) {
          ContentValues localObject3 = new ContentValues();
          localObject3.put("imgSync", Long.valueOf(System.currentTimeMillis()));
          database.update("contacts", localObject3, "id = ?", new String[] { (String)paramUri.getPathSegments().get(1) });
          return ContentUris.withAppendedId(CONTACTS_URI, l4);
        }
        break;
      case PERSONAL_PRESENCE: 
        long l3 = database.insert("pers_pres", "null", paramContentValues);
        if (l3 > 0L) {
          return ContentUris.withAppendedId(PERSONAL_PRESENCE_URI, l3);
        }
        break;
        case MISSED_CALLS: 
        case VOICEMAILS:
        case INBOX:
        case INBOX_NO_VOICEMAIL:
      case HISTORY:
        ContentValues localContentValues=null;
        if(paramContentValues!=null){
          localContentValues=new ContentValues(paramContentValues);
        }
        else {
          localContentValues=new ContentValues();
        }
        long i = database.insert("comhistory", "null", localContentValues);
        EvrizoApplication.getInstance().getContentResolver().notifyChange(HISTORY_URI, null);
        if (i > 0L) {
          return ContentUris.withAppendedId(HISTORY_URI, i);
        }
        break;
      case GET_IMSESSIONS: 
      case GET_IMMESSAGES: 
      case GET_IMSESSION: 
      case UNREAD: 
        localObject = insertIm(paramUri, paramContentValues);
        break;
    }

    return (Uri)localObject;
  }

  @Override
  public int update(Uri paramUri, ContentValues paramContentValues, String paramString, String[] paramArrayOfString) {
    int i = 0;

    switch (URI_MATCHER.match(paramUri)) {
      case CONTACTS: 
        i = database.update("contacts", paramContentValues, paramString, paramArrayOfString);
        break;
      case CONTACTS_DETAIL: 
        i = database.update("contacts", paramContentValues, "id = ?", new String[] { (String)paramUri.getPathSegments().get(1) });
        break;
      case CONTACT_DETAILS: 
        i = database.update("data", paramContentValues, "cid = ?", new String[] { (String)paramUri.getPathSegments().get(1) });
        break;
      case PERSONAL_PRESENCE: 
        i = database.update("pers_pres", paramContentValues, paramString, paramArrayOfString);
        break;
      case CONTACT_IMAGE: 
        i = database.update("images", paramContentValues, "cid = ?", new String[] { (String)paramUri.getPathSegments().get(1) });
        ContentValues localObject = new ContentValues();
        localObject.put("imgSync",Long.valueOf(System.currentTimeMillis()));
        database.update("contacts", localObject, "id = ?", new String[] { (String)paramUri.getPathSegments().get(1) });
        break;
      case GET_IMSESSIONS: 
      case GET_IMMESSAGES: 
      case GET_IMSESSION: 
      case UNREAD: 
        i = updateIm(paramUri, paramContentValues, paramString, paramArrayOfString);
        break;
      case MISSED_CALLS: 
        case INBOX:
        case VOICEMAILS:
        case INBOX_NO_VOICEMAIL:
      case HISTORY:
        i = database.update("comhistory",paramContentValues, paramString, paramArrayOfString);
        break;
    }

    return i;
  }

  public Cursor queryIm(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2) {
    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    switch (URI_MATCHER.match(paramUri)) {
      case GET_IMSESSIONS: 
        localSQLiteQueryBuilder.setTables("imsessions");
        break;
      case GET_IMMESSAGES: 
        localSQLiteQueryBuilder.setTables("immessages");
        break;
      case GET_IMSESSION: 
        localSQLiteQueryBuilder.setTables("imsessions");
        paramArrayOfString2 = new String[] { paramUri.getLastPathSegment() };
        paramString1 = "cid = ? ";
        break;
      case UNREAD: 
        return this.database.rawQuery("SELECT dispName FROM imsessions WHERE localCpt IN ( SELECT session FROM immessages WHERE isRead = 1 ) AND active = 1", null);
      default:
        break;
    }
    Cursor localCursor = localSQLiteQueryBuilder.query(this.database, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
    return localCursor;
  }

  public Uri insertIm(Uri paramUri, ContentValues paramContentValues) {
    long l = 0L;
    switch (URI_MATCHER.match(paramUri)) {
      case GET_IMSESSIONS: 
        l = database.insert("imsessions", "", paramContentValues);
        if (l > 0L) {
          return ContentUris.withAppendedId(IMSESSIONS_URI, l);
        }
        break;
      case GET_IMMESSAGES: 
        return mergeMessage(paramUri, paramContentValues);
    }
    return null;
  }

  public int deleteIm(Uri paramUri, String paramString, String[] paramArrayOfString) {
    switch (URI_MATCHER.match(paramUri)) {
      case GET_IMSESSIONS: 
        return database.delete("imsessions", paramString, paramArrayOfString);
      case GET_IMMESSAGES: 
        return database.delete("immessages", paramString, paramArrayOfString);
    }
    return 0;
  }

  public int updateIm(Uri paramUri, ContentValues paramContentValues, String paramString, String[] paramArrayOfString) {
    int i = 0;
    switch (URI_MATCHER.match(paramUri)) {
      case GET_IMSESSIONS: 
        i = database.update("imsessions", paramContentValues, paramString, paramArrayOfString);
        break;
      case GET_IMMESSAGES: 
        i = database.update("immessages", paramContentValues, paramString, paramArrayOfString);
    }
    return i;
  }

  private Uri mergeMessage(Uri paramUri, ContentValues paramContentValues) {
    String[] arrayOfString1 = new String[1];
    arrayOfString1[0] = paramContentValues.getAsString("session");
    Cursor localCursor = database.query("immessages", IMMESSAGE_COLUMNS, "session = ? ", arrayOfString1, null, null, "time DESC LIMIT 1");
    try {
      if ((localCursor != null) && (localCursor.getCount() == 1))
      {
        localCursor.moveToFirst();
        // Same type and sender with a later time: the message is folded into the session's latest row
        if ((paramContentValues.getAsString("mType").equals(localCursor.getString(localCursor.getColumnIndex("mType")))) && 
                (paramContentValues.getAsString("cid").equals(localCursor.getString(localCursor.getColumnIndex("cid")))) && 
                (paramContentValues.getAsLong("time").longValue() > localCursor.getLong(localCursor.getColumnIndex("time")))) {
          paramContentValues.put("mData", localCursor.getString(localCursor.getColumnIndex("mData")) + "\n" + paramContentValues.getAsString("mData"));
          paramContentValues.put("mId", localCursor.getString(localCursor.getColumnIndex("mId")) + "," + paramContentValues.getAsString("mId"));
          String[] arrayOfString2 = new String[2];
          arrayOfString2[0] = paramContentValues.getAsString("session");
          arrayOfString2[1] = localCursor.getString(localCursor.getColumnIndex("time"));
          database.update("immessages", paramContentValues, "session = ? AND time = ?", arrayOfString2);
          localCursor.close();
          return paramUri;
        }
      }
    }
    finally {
      localCursor.close();
    }
    localCursor.close();
    long l = database.insert("immessages", "", paramContentValues);
    if (l > 0L) {
      return ContentUris.withAppendedId(IMMESSAGES_URI, l);
    }
    return paramUri;
  }

  @Override
  public String getType(Uri paramUri) {
    switch (URI_MATCHER.match(paramUri)) {
      case CONTACTS_DETAIL: 
        return "vnd.android.cursor.item/vnd.evrizo.contacts";
      case CONTACTS: 
      case CONTACT_DETAILS: 
        return "vnd.android.cursor.dir/vnd.evrizo.contacts";
      case SEARCH_SUGGEST: 
        return "vnd.android.cursor.dir/vnd.android.search.suggest";
      case GET_IMSESSIONS: 
        return "vnd.android.cursor.dir/vnd.evrizo.imsessions";
      case GET_IMMESSAGES: 
        return "vnd.android.cursor.dir/vnd.evrizo.immessages";
      case HISTORY:
        return "vnd.android.cursor.dir/vnd.evrizo.history";
      case MISSED_CALLS:
        return "vnd.android.cursor.dir/vnd.evrizo.history.missed_calls";
      case VOICEMAILS:
        return "vnd.android.cursor.dir/vnd.evrizo.history.voicemails";
      case HISTORY_RAW:
        return "vnd.android.cursor.dir/vnd.evrizo.history.history_raw";
      case INBOX:
        return "vnd.android.cursor.dir/vnd.evrizo.history.inbox";
      case INBOX_NO_VOICEMAIL:
        return "vnd.android.cursor.dir/vnd.evrizo.history.inbox_no_voicemail";
    }
    return null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri paramUri, String paramString)
  {
    byte[] photo = null;
    Cursor c = queryImages(paramUri, null, null, null, null);

    if (c != null && c.getCount() > 0) {
      try {
        c.moveToFirst();
        photo = c.getBlob(c.getColumnIndex("data"));
      } finally {
        c.close();
      }
    } else {
      if (c != null) {
        c.close();
      }
      Bitmap bitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_voip_avatar_large_b)).getBitmap();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      photo = stream.toByteArray();
    }

    try
    {
      final String prefix = paramUri.getPathSegments().get(1) + ".jpg";

      FileOutputStream fos = getContext().openFileOutput(
              paramUri.getPathSegments().get(1) + ".jpg",
              Context.MODE_PRIVATE);
      fos.write(photo);
      fos.flush();
      fos.close();

      String path = getContext().getFilesDir().getAbsolutePath() + "/";

      File[] files = new File(path).listFiles(new FileFilter() {						
        @Override
        public boolean accept(File pathname) {
          if (pathname.getName().startsWith(prefix)) return true;
          return false;
        }
      });
      return ParcelFileDescriptor.open(files[0], ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (IOException e) {

      c.close();
    }

    return null;    
  }

}
