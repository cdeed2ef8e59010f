/*
 * Serves one SQLite database through content URIs: contacts and their detail rows, avatar images,
 * personal presence and details, IM sessions and messages, and communication-history views. Each
 * of query, insert, update, delete and getType runs the URI through the shared static UriMatcher
 * and switches on the code to pick a table or view, and IM codes go to the
 * queryIm/insertIm/updateIm/deleteIm helpers. Several query paths first read a sync-state column
 * and, when it holds UPDATING, ask a sync manager singleton to refresh that record before the data
 * query runs. openFile reuses queryImages to get an avatar blob, writes it to app-private storage
 * and hands back a read-only descriptor.
 */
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

/**
 * Every handler works on the single database field opened in onCreate; no method in the class
 * closes it.
 */
public class ContactsProvider extends ContentProvider
{
  /**
   * The provider's authority. The manifest's provider entry and ContactSyncManager's batch use
   * the same value.
   */
  public static final String AUTHORITY = "com.evrizo.mobile.android.contact";
  /**
   * Every path below is registered in the static block, so these constants can be passed straight
   * to the handlers.
   */
  public static final Uri HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/history");
  public static final Uri MISSED_CALLS_URI = Uri.parse("content://" + AUTHORITY + "/missed_calls");
  public static final Uri VOICEMAILS_URI = Uri.parse("content://" + AUTHORITY + "/voicemails");
  public static final Uri INBOX_URI = Uri.parse("content://" + AUTHORITY + "/inbox");
  public static final Uri INBOX_NO_VOICEMAIL_URI = Uri.parse("content://" + AUTHORITY + "/inbox_no_voicemail");
  public static final Uri HISTORY_RAW_URI = Uri.parse("content://" + AUTHORITY + "/history_raw");
  public static final Uri CONTACTS_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
  public static final Uri DELETE_URI = Uri.parse("content://" + AUTHORITY + "/delete");
  /**
   * VCARD_URI and IMAGE_URI match only with a contact id segment appended, e.g. image/abc gives
   * CONTACT_IMAGE and vcard/abc gives CONTACT_DETAILS. The bare VCARD_URI is also the notification
   * URI for the personal-details cursors and the base of the URI returned for new data rows.
   */
  public static final Uri VCARD_URI = Uri.parse("content://" + AUTHORITY + "/vcard");
  public static final Uri IMAGE_URI = Uri.parse("content://" + AUTHORITY + "/image");
  public static final Uri PERSONAL_PRESENCE_URI = Uri.parse("content://" + AUTHORITY + "/personal_presence");
  /**
   * The literal path personal_presence_ maps to PERSONAL_PRESENCE_DETAIL, which only query serves;
   * insert returns null and update and delete return 0 for it.
   */
  public static final Uri PERSONAL_PRESENCE_PREFIX_URI = Uri.parse("content://" + AUTHORITY + "/personal_presence_");
  public static final Uri PERSONAL_DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/personal_details");
  public static final Uri PERSONAL_DETAILS_NO_FIELDS_URI = Uri.parse("content://" + AUTHORITY + "/personal_details_no_fields");
  public static final Uri RAW_CONTACTS_URI = Uri.parse("content://" + AUTHORITY + "/raw_contacts"); 
  public static final Uri RAW_DATA_URI = Uri.parse("content://" + AUTHORITY + "/raw_data");
  public static final Uri IMSESSIONS_URI = Uri.parse("content://" + AUTHORITY + "/imsessions");
  public static final Uri IMMESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/immessages");
  public static final Uri UNREAD_URI = Uri.parse("content://" + AUTHORITY + "/unread");

  /**
   * A URI that fits no pattern gets NO_MATCH, which query answers from the data table through its
   * default branch, while insert returns null and update and delete return 0.
   */
  private static final UriMatcher URI_MATCHER;

  /**
   * Opened writable in onCreate and shared by every query, insert, update and delete path below.
   */
  private SQLiteDatabase database;
  private DatabaseHelper helper;

  /**
   * Names of these constants are stored as text in the sync columns (imgSync, vcardSync,
   * contactSync and data1 of the pers_pres row of type 999). Queries compare against
   * UPDATING.name(), and delete writes DELETING. The same columns later receive a millisecond
   * timestamp, which no longer equals "UPDATING", so the refresh is not started again until
   * something writes UPDATING back.
   */
  public enum SyncState {
    UPDATING,
    POSTING,
    DELETING
  }

  /**
   * Codes returned by URI_MATCHER. A new code needs its own case in each handler that should serve
   * it, or it falls to that handler's default result.
   */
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

  /**
   * The columns mergeMessage reads from a session's latest message to decide whether a new message
   * is folded into it.
   */
  private static final String[] IMMESSAGE_COLUMNS = new String[]{
    "session",
    "cid",
    "mType",
    "time",
    "mData",
    "mId"
  };

  static {
    // NO_MATCH is the code for the root, so any URI not added below matches as NO_MATCH.
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    URI_MATCHER.addURI(AUTHORITY, "image/*", CONTACT_IMAGE);
    URI_MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
    // One segment after contacts. query treats it as a search prefix, while update and delete
    // treat it as a contact id.
    URI_MATCHER.addURI(AUTHORITY, "contacts/*", CONTACTS_DETAIL);
    URI_MATCHER.addURI(AUTHORITY, "vcard/*", CONTACT_DETAILS);
    URI_MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
    URI_MATCHER.addURI(AUTHORITY, "raw_data", RAW_DATA);
    URI_MATCHER.addURI(AUTHORITY, "personal_presence", PERSONAL_PRESENCE);
    URI_MATCHER.addURI(AUTHORITY, "personal_presence_", PERSONAL_PRESENCE_DETAIL);
    URI_MATCHER.addURI(AUTHORITY, "personal_details", PERSONAL_DETAILS);
    URI_MATCHER.addURI(AUTHORITY, "personal_details_no_fields", PERSONAL_DETAILS_NO_FIELDS);
    URI_MATCHER.addURI(AUTHORITY, "delete", DELETE);
    // Both forms map to SEARCH_SUGGEST. Without the query segment, getLastPathSegment returns
    // search_suggest_query, so the search pattern becomes "search_suggest_query%".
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
    // The helper creates or upgrades the schema as needed. A null result makes onCreate report
    // failure to the framework.
    database = helper.getWritableDatabase();
    return (database == null) ? false : true;
  }

  /**
   * Prefix search: the last path segment is lowercased and given a trailing %, so contacts/Jo
   * searches with "jo%". A contact matches on lastMatch, fname, lname, or on data1 of a joined
   * data row whose type is in the listed set. The caller's projection, selection and arguments are
   * not used; the column list and filter are fixed here.
   */
  private Cursor queryContacts(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("contacts");

    String likePattern = uri.getLastPathSegment().toLowerCase() + "%";

    // The LEFT JOIN keeps contacts that have no data rows, so they can still match on their names.
    // DISTINCT collapses identical rows that the join repeats when a contact has several data
    // rows.
    queryBuilder.setTables("contacts LEFT JOIN data ON contacts.id = data.cid");
    queryBuilder.setDistinct(true);

    String[] likeArgs = new String[4];
    likeArgs[0] = likePattern;
    likeArgs[1] = likePattern;
    likeArgs[2] = likePattern;
    likeArgs[3] = likePattern;

    String[] columns = new String[21];
    // Aliased to _id so cursor-based adapters find the key column; qualified because the joined
    // query spans two tables.
    columns[0] = "contacts._id AS _id";
    columns[1] = "id";
    columns[2] = "fname";
    columns[3] = "lname";
    columns[4] = "company";
    columns[5] = "pnumber";
    columns[6] = "incall";
    // Qualified because data also has a type column, which the filter below reads as data.type.
    columns[7] = "contacts.type AS type";
    columns[8] = "inlist";
    columns[9] = "act_id";
    columns[10] = "act_exp";
    columns[11] = "note";
    columns[12] = "avail";
    columns[13] = "idle";
    columns[14] = "caps";
    columns[15] = "imgver";
    columns[16] = "vcaver";
    columns[17] = "role";
    columns[18] = "vcardSync";
    columns[19] = "imgSync";
    columns[20] = "collaboration";

    Cursor cursor = queryBuilder.query(this.database, columns, "(lastMatch LIKE ? ) OR (fname LIKE ? ) OR ( lname LIKE ? ) OR ( data.type IN (8,9,10,11,12,13,100,3) AND data1 LIKE ? )", likeArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Each query of the contact list first queues a sync through ContactsManager, then returns only
   * rows with inlist = 1. The caller's selection is replaced by that filter, and a null or empty
   * sort order becomes fname.
   */
  private Cursor queryContactsInList(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    ContactsManager.getInstance().queueSync("");
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("contacts");
    if ((sortOrder == null) || ("".equals(sortOrder))) {
      sortOrder = "fname";
    }
    Cursor cursor = queryBuilder.query(this.database, projection, "inlist = 1", selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Handles image/<id>, with the id in path segment 1. It first checks that contact's imgSync;
   * when it holds UPDATING, it asks AvatarSyncManager to load the avatar with the stored imgver.
   * It then returns the images rows for that id. openFile calls this too, so opening an avatar
   * file can also start an avatar load.
   */
  private Cursor queryImages(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    Cursor cursor = database.query("contacts", new String[]{"imgSync", "imgver"},
            "id = ?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
    if (cursor != null) {
      try {
        // When no contact has this id, no load is requested, but the images query below still
        // runs.
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(cursor.getString(cursor.getColumnIndex("imgSync")))) {
            String contactId = uri.getLastPathSegment().toLowerCase();
            // A missing version or the text "null" is passed on as null
            String version = null;
            if ((!cursor.isNull(cursor.getColumnIndex("imgver"))) && (!"null".equals(cursor.getString(cursor.getColumnIndex("imgver"))))) {
              version = cursor.getString(cursor.getColumnIndex("imgver"));
            }
            AvatarSyncManager.getInstance().loadAvatar(contactId, version);
          }
        }
      }
      finally {
        cursor.close();
      }
    }

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("images");
    // appendWhereEscapeString adds the id as a quoted SQL string literal, so the caller's
    // selection is ANDed with cid = '<id>'.
    queryBuilder.appendWhere("cid = ");
    queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
    cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Each call asks PersonalPresenceManager for an update, then checks data1 of the pers_pres row
   * whose type is 999. If it holds UPDATING, the user's own contact, found through AppSettings'
   * user address, is synced, and data1 is overwritten with the current time in milliseconds. Later
   * calls therefore skip the sync until UPDATING is written again.
   */
  private Cursor queryPersonalDetails(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    PersonalPresenceManager.getInstance().requestUpdate(true, false);
    Cursor cursor = database.query("pers_pres", null, "type = ?", new String[] { Integer.toString(999) }, null, null, null);
    if (cursor != null) {
      try {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(cursor.getString(cursor.getColumnIndex("data1")))) {
            ContactSyncManager.getInstance().syncContact(AppSettings.getInstance().getUserAddress());
            ContentValues values = new ContentValues();
            values.put("data1", Long.valueOf(System.currentTimeMillis()));
            database.update("pers_pres", values, "type = ?", new String[] { "999" });
          }
        }
      }
      finally {
        cursor.close();
      }
    }

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("view_personal_details");
    cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
    // Registered on VCARD_URI rather than the request URI, so a change notified on VCARD_URI makes
    // this cursor reload.
    cursor.setNotificationUri(EvrizoApplication.getInstance().getContentResolver(), VCARD_URI);
    return cursor;
  }

  /**
   * Runs the same sync check as queryPersonalDetails; only the view read at the end differs.
   */
  private Cursor queryPersonalDetailsNoFields(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    PersonalPresenceManager.getInstance().requestUpdate(true, false);
    Cursor cursor = this.database.query("pers_pres", null, "type = ?", new String[] { Integer.toString(999) }, null, null, null);
    if (cursor != null) {
      try {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(cursor.getString(cursor.getColumnIndex("data1")))) {
            ContactSyncManager.getInstance().syncContact(AppSettings.getInstance().getUserAddress());
            ContentValues values = new ContentValues();
            values.put("data1", Long.valueOf(System.currentTimeMillis()));
            database.update("pers_pres", values, "type = ?", new String[] { "999" });
          }
        }
      }
      finally {
        cursor.close();
      }
    }

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("view_personal_details_no_fields");
    cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(EvrizoApplication.getInstance().getContentResolver(), VCARD_URI);
    return cursor;
  }

  /**
   * Plain pass-through over pers_pres with all caller arguments, watching the request URI.
   */
  private Cursor queryPersonalPresence(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("pers_pres");
    Cursor cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Builds search-suggestion rows from contacts whose fname or lname starts with the lowercased
   * last path segment. In SQLite, || with a NULL operand gives NULL, so a contact missing a first
   * or last name gets a null suggest_text_1.
   */
  private Cursor querySuggestions(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String likePattern = uri.getLastPathSegment().toLowerCase() + "%";

    String[] columns = new String[3];
    columns[0] = "fname || ' ' || lname AS suggest_text_1";
    columns[1] = "pnumber AS suggest_text_2";
    columns[2] = "id";

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("contacts LEFT JOIN data ON contacts.id = data.cid");
    queryBuilder.setDistinct(true);

    String[] likeArgs = new String[2];
    likeArgs[0] = likePattern;
    likeArgs[1] = likePattern;

    Cursor cursor = queryBuilder.query(this.database, columns, "((fname LIKE ? ) OR ( lname LIKE ? ))", likeArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    String[] suggestionColumns = new String[4];
    suggestionColumns[0] = "_id"; 
    suggestionColumns[1] = "suggest_text_1";
    suggestionColumns[2] = "suggest_text_2";
    suggestionColumns[3] = "suggest_icon_1";

    MatrixCursor suggestions = new MatrixCursor(suggestionColumns);
    try
    {
      // _id is a running counter, not the contact id: the third matching row gets _id 2.
      int i = 0;
      while (cursor.moveToNext()) {
        Object[] row = new Object[4];
        row[0] = Integer.valueOf(i++);
        row[1] = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
        row[2] = cursor.getString(cursor.getColumnIndex("suggest_text_2"));

        // The icon is image/<id>, which matches CONTACT_IMAGE, the code served by queryImages and
        // openFile.
        row[3] = Uri.withAppendedPath(IMAGE_URI,cursor.getString(cursor.getColumnIndex("id")));
        suggestions.addRow(row);
      }
    }
    finally {
      // Only the inner database cursor is closed; the returned MatrixCursor already holds copies
      // of the values.
      cursor.close();
    }
    return suggestions;
  }

  /**
   * Handles vcard/<id>. If that contact's vcardSync holds UPDATING, ContactSyncManager syncs the
   * lowercased id before the detail rows are read.
   */
  private Cursor queryContactDetails(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor cursor = database.query("contacts", new String[]{"vcardSync", "vcaver"},
            "id = ?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
    if (cursor != null) {
      try {
        if ((cursor != null) && (cursor.getCount() > 0)) {
          cursor.moveToFirst();
          if (ContactsProvider.SyncState.UPDATING.name().equals(cursor.getString(cursor.getColumnIndex("vcardSync")))) {
            ContactSyncManager.getInstance().syncContact(uri.getLastPathSegment().toLowerCase());
          }
        }
      }
      finally {
        cursor.close();
      }
    }

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables("view_contact_details");
    queryBuilder.appendWhere("cid = ");
    queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
    // Only detail rows whose type is in this list are returned. The result is always sorted by
    // type, and the caller's sortOrder is not used.
    queryBuilder.appendWhere(" AND type IN (1,2,3,6,7,8,9,10,11,12,13,14,15,100,101)");
    cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, "type");
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String historyView;
    // Most codes return directly. The history codes only choose a view name and break out of the
    // switch to the shared query at the end.
    switch (URI_MATCHER.match(uri)) {
      case CONTACTS_DETAIL:
        return queryContacts(uri, projection, selection, selectionArgs, sortOrder);
      case CONTACTS:
        return queryContactsInList(uri, projection, selection, selectionArgs, sortOrder);
      case CONTACT_DETAILS:
        return queryContactDetails(uri, projection, selection, selectionArgs, sortOrder);
      case SEARCH_SUGGEST:
        return querySuggestions(uri, projection, selection, selectionArgs, sortOrder);
      case CONTACT_IMAGE:
        return queryImages(uri, projection, selection, selectionArgs, sortOrder);
      // Returns without a notification URI, so this cursor does not reload on changes.
      // PERSONAL_PRESENCE_DETAIL below behaves the same.
      case RAW_CONTACTS: {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("contacts");
        return queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
      }
      case PERSONAL_PRESENCE:
        return queryPersonalPresence(uri, projection, selection, selectionArgs, sortOrder);
      case PERSONAL_DETAILS:
        return queryPersonalDetails(uri, projection, selection, selectionArgs, sortOrder);
      case PERSONAL_PRESENCE_DETAIL: {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("pers_pres");
        return queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
      }
      case GET_IMSESSIONS:
      case GET_IMMESSAGES:
      case GET_IMSESSION:
      case UNREAD:
        return queryIm(uri, projection, selection, selectionArgs, sortOrder);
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
      // Directory queries always get a null cursor.
      case DIRECTORIES:
        return null;
      case PERSONAL_DETAILS_NO_FIELDS:
        return queryPersonalDetailsNoFields(uri, projection, selection, selectionArgs, sortOrder);
      case INBOX:
        historyView = "view_inbox";
        break;
      case INBOX_NO_VOICEMAIL:
        historyView = "view_inbox_no_voicemail";
        break;
      // Reached by RAW_DATA, DELETE and unmatched URIs alike, all of which read the data table
      // with the caller's arguments.
      default: {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("data");
        return queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
      }
    }

    // Communication history queries are notified through the history provider's URI
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables(historyView);
    Cursor cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.HISTORY_URI);
    return cursor;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int i = 0;
    switch (URI_MATCHER.match(uri)) {
      case CONTACTS_DETAIL: 
        // The contact is first marked DELETING through update, which uses path segment 1 as the id
        // and ignores the empty selection passed here. Only a contact whose type is PERSONAL is
        // then removed locally, and ContactsManager is told to delete it in every case.
        ContentValues values = new ContentValues();
        values.put("contactSync", ContactsProvider.SyncState.DELETING.name());
        update(uri, values, "", new String[0]);

        Cursor cursor = this.database.query("contacts", null, "id = ?", new String[] { uri.getLastPathSegment().toLowerCase() }, null, null, null);
        if (cursor != null) {
          try {
            if ((cursor.moveToFirst()) && 
              (cursor.getString(cursor.getColumnIndex("type")).equals("PERSONAL"))) {
              database.delete("contacts", "id = ?", new String[] { uri.getLastPathSegment().toLowerCase() });
            }
          }
          finally
          {
            cursor.close();
          }
        }

        ContactsManager.getInstance().deleteContact(uri.getLastPathSegment().toLowerCase());
        break;
      case GET_IMSESSIONS: 
      case GET_IMMESSAGES: 
      case GET_IMSESSION: 
      case UNREAD: 
        i = deleteIm(uri, selection, selectionArgs);
        break;
      case RAW_CONTACTS: 
        i = database.delete("contacts", selection, selectionArgs);
        break;
      case CONTACT_IMAGE: 
        i = database.delete("images", "cid = ?", new String[] { uri.getPathSegments().get(1) });
        break;
      case CONTACT_DETAILS: 
        i = database.delete("data", "cid = ?", new String[] { uri.getPathSegments().get(1) });
        break;
      case RAW_DATA: 
        i = database.delete("data", selection, selectionArgs);
        break;
      case PERSONAL_PRESENCE: 
        i = database.delete("pers_pres", selection, selectionArgs);
        break;
      case DELETE: 
        // Clears seven tables one statement at a time. comhistory is not among them, so history
        // survives this wipe.
        database.execSQL("DELETE FROM contacts");
        database.execSQL("DELETE FROM data");
        database.execSQL("DELETE FROM images");
        database.execSQL("DELETE FROM pers_pres");
        database.execSQL("DELETE FROM immessages");
        database.execSQL("DELETE FROM imsessions");
        database.execSQL("DELETE FROM managers");
        break;
      // All history-style URIs delete from the comhistory base table, so the caller's selection
      // must name comhistory columns, not view columns.
      case HISTORY:
      case MISSED_CALLS:
      case VOICEMAILS:
      case INBOX:
        case INBOX_NO_VOICEMAIL:
        i = database.delete("comhistory", selection, selectionArgs);
        break;
      case HISTORY_RAW: 
        i = database.delete("comhistory", selection, selectionArgs);
        break;
    }

    return i;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri imUri = null;

    switch (URI_MATCHER.match(uri)) {
      case CONTACTS: 
      case CONTACTS_DETAIL: 
        long contactRowId = database.insert("contacts", "null", values);
        if (contactRowId > 0L) {
          return ContentUris.withAppendedId(CONTACTS_URI, contactRowId);
        }
        break;
      // A failed insert leaves its table's case and returns null
      case CONTACT_DETAILS: 
        long dataRowId = database.insert("data", "null", values);
        if (dataRowId > 0L) {
          return ContentUris.withAppendedId(VCARD_URI, dataRowId);
        }
        break;
      // A new image row also stamps the contact's imgSync with the current time. That replaces any
      // UPDATING value, so queryImages stops requesting avatar loads for that contact. The
      // returned URI is built on CONTACTS_URI with the images row id.
      case CONTACT_IMAGE: 
        long imageRowId = database.insert("images", "null", values);
        if (imageRowId > 0L) {
          ContentValues imageSyncValues = new ContentValues();
          imageSyncValues.put("imgSync", Long.valueOf(System.currentTimeMillis()));
          database.update("contacts", imageSyncValues, "id = ?", new String[] { uri.getPathSegments().get(1) });
          return ContentUris.withAppendedId(CONTACTS_URI, imageRowId);
        }
        break;
      case PERSONAL_PRESENCE: 
        long presenceRowId = database.insert("pers_pres", "null", values);
        if (presenceRowId > 0L) {
          return ContentUris.withAppendedId(PERSONAL_PRESENCE_URI, presenceRowId);
        }
        break;
        case MISSED_CALLS: 
        case VOICEMAILS:
        case INBOX:
        case INBOX_NO_VOICEMAIL:
      case HISTORY:
        // The caller's values are copied, or an empty set is used when values is null, before
        // inserting into comhistory.
        ContentValues historyValues=null;
        if(values!=null){
          historyValues=new ContentValues(values);
        }
        else {
          historyValues=new ContentValues();
        }
        long historyRowId = database.insert("comhistory", "null", historyValues);
        // Observers of HISTORY_URI are notified before the result is checked, so they are notified
        // even when the insert returned -1.
        EvrizoApplication.getInstance().getContentResolver().notifyChange(HISTORY_URI, null);
        if (historyRowId > 0L) {
          return ContentUris.withAppendedId(HISTORY_URI, historyRowId);
        }
        break;
      case GET_IMSESSIONS: 
      case GET_IMMESSAGES: 
      case GET_IMSESSION: 
      case UNREAD: 
        imUri = insertIm(uri, values);
        break;
    }

    return imUri;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int i = 0;

    switch (URI_MATCHER.match(uri)) {
      // Bare contacts updates every contact row that the caller's selection matches; contacts/<id>
      // narrows the update to that id.
      case CONTACTS: 
        i = database.update("contacts", values, selection, selectionArgs);
        break;
      case CONTACTS_DETAIL: 
        i = database.update("contacts", values, "id = ?", new String[] { uri.getPathSegments().get(1) });
        break;
      case CONTACT_DETAILS: 
        i = database.update("data", values, "cid = ?", new String[] { uri.getPathSegments().get(1) });
        break;
      case PERSONAL_PRESENCE: 
        i = database.update("pers_pres", values, selection, selectionArgs);
        break;
      // imgSync is stamped even when no images row matched. The returned count covers only the
      // images table.
      case CONTACT_IMAGE: 
        i = database.update("images", values, "cid = ?", new String[] { uri.getPathSegments().get(1) });
        ContentValues imageSyncValues = new ContentValues();
        imageSyncValues.put("imgSync",Long.valueOf(System.currentTimeMillis()));
        database.update("contacts", imageSyncValues, "id = ?", new String[] { uri.getPathSegments().get(1) });
        break;
      case GET_IMSESSIONS: 
      case GET_IMMESSAGES: 
      case GET_IMSESSION: 
      case UNREAD: 
        i = updateIm(uri, values, selection, selectionArgs);
        break;
      case MISSED_CALLS: 
        case INBOX:
        case VOICEMAILS:
        case INBOX_NO_VOICEMAIL:
      case HISTORY:
        i = database.update("comhistory",values, selection, selectionArgs);
        break;
    }

    return i;
  }

  /**
   * Dispatches the IM codes. GET_IMSESSION replaces the caller's selection with cid = <last
   * segment>. UNREAD bypasses the builder and the caller's arguments and returns no notification
   * URI.
   */
  public Cursor queryIm(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    switch (URI_MATCHER.match(uri)) {
      case GET_IMSESSIONS: 
        queryBuilder.setTables("imsessions");
        break;
      case GET_IMMESSAGES: 
        queryBuilder.setTables("immessages");
        break;
      case GET_IMSESSION: 
        queryBuilder.setTables("imsessions");
        selectionArgs = new String[] { uri.getLastPathSegment() };
        selection = "cid = ? ";
        break;
      case UNREAD: 
        // Returns the dispName of active sessions whose localCpt appears as the session of at
        // least one message with isRead = 1.
        return this.database.rawQuery("SELECT dispName FROM imsessions WHERE localCpt IN ( SELECT session FROM immessages WHERE isRead = 1 ) AND active = 1", null);
      default:
        break;
    }
    Cursor cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Sessions are inserted directly, while messages go through mergeMessage. GET_IMSESSION and
   * UNREAD return null.
   */
  public Uri insertIm(Uri uri, ContentValues values) {
    long l = 0L;
    switch (URI_MATCHER.match(uri)) {
      case GET_IMSESSIONS: 
        l = database.insert("imsessions", "", values);
        if (l > 0L) {
          return ContentUris.withAppendedId(IMSESSIONS_URI, l);
        }
        break;
      case GET_IMMESSAGES: 
        return mergeMessage(uri, values);
    }
    return null;
  }

  /**
   * Only the sessions and messages tables can be deleted from here; the other IM codes return 0.
   */
  public int deleteIm(Uri uri, String selection, String[] selectionArgs) {
    switch (URI_MATCHER.match(uri)) {
      case GET_IMSESSIONS: 
        return database.delete("imsessions", selection, selectionArgs);
      case GET_IMMESSAGES: 
        return database.delete("immessages", selection, selectionArgs);
    }
    return 0;
  }

  /**
   * Only the sessions and messages tables can be updated from here; the other IM codes return 0.
   */
  public int updateIm(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int i = 0;
    switch (URI_MATCHER.match(uri)) {
      case GET_IMSESSIONS: 
        i = database.update("imsessions", values, selection, selectionArgs);
        break;
      case GET_IMMESSAGES: 
        i = database.update("immessages", values, selection, selectionArgs);
    }
    return i;
  }

  /**
   * Folds a message into the session's latest message when that message has the same mType and cid
   * and the new time is strictly later; otherwise it inserts a new row. values must carry session,
   * mType, cid and time, because they are read without null checks. The merged case returns the
   * request URI unchanged, as does a failed insert.
   */
  private Uri mergeMessage(Uri uri, ContentValues values) {
    String[] sessionArgs = new String[1];
    sessionArgs[0] = values.getAsString("session");
    // "LIMIT 1" is appended to the ORDER BY text, so SQLite returns only the newest message of the
    // session.
    Cursor cursor = database.query("immessages", IMMESSAGE_COLUMNS, "session = ? ", sessionArgs, null, null, "time DESC LIMIT 1");
    try {
      if ((cursor != null) && (cursor.getCount() == 1))
      {
        cursor.moveToFirst();
        // Same type and sender with a later time: the message is folded into the session's latest row
        if ((values.getAsString("mType").equals(cursor.getString(cursor.getColumnIndex("mType")))) && 
                (values.getAsString("cid").equals(cursor.getString(cursor.getColumnIndex("cid")))) && 
                (values.getAsLong("time").longValue() > cursor.getLong(cursor.getColumnIndex("time")))) {
          // Example: the latest row has mData "hi", mId "m1", time 100, and the new message has
          // mData "there", mId "m2", time 105. The row becomes mData "hi\nthere", mId "m1,m2" and
          // takes time 105 from the new values.
          values.put("mData", cursor.getString(cursor.getColumnIndex("mData")) + "\n" + values.getAsString("mData"));
          values.put("mId", cursor.getString(cursor.getColumnIndex("mId")) + "," + values.getAsString("mId"));
          String[] rowArgs = new String[2];
          rowArgs[0] = values.getAsString("session");
          rowArgs[1] = cursor.getString(cursor.getColumnIndex("time"));
          // The row is located by session plus its old time, because the new values already carry
          // the new time.
          database.update("immessages", values, "session = ? AND time = ?", rowArgs);
          cursor.close();
          return uri;
        }
      }
    }
    finally {
      cursor.close();
    }
    cursor.close();
    // Reached when the session has no messages, or the type or sender differs, or the time is not
    // later; equal times produce a separate row.
    long l = database.insert("immessages", "", values);
    if (l > 0L) {
      return ContentUris.withAppendedId(IMMESSAGES_URI, l);
    }
    return uri;
  }

  @Override
  public String getType(Uri uri) {
    switch (URI_MATCHER.match(uri)) {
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

  /**
   * Serves image/<id> as a file. The requested mode is not used, and the descriptor is always
   * opened read-only.
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
  {
    byte[] photo = null;
    // Passing a null projection returns every images column, which is what makes the data blob
    // column readable below.
    Cursor c = queryImages(uri, null, null, null, null);

    if (c != null && c.getCount() > 0) {
      try {
        c.moveToFirst();
        // Only the first images row for the contact is used.
        photo = c.getBlob(c.getColumnIndex("data"));
      } finally {
        c.close();
      }
    } else {
      if (c != null) {
        c.close();
      }
      // With no stored image, the bundled avatar drawable is compressed to JPEG at quality 100.
      // The resource must be a bitmap drawable for this cast to succeed.
      Bitmap bitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_voip_avatar_large_b)).getBitmap();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      photo = stream.toByteArray();
    }

    try
    {
      final String prefix = uri.getPathSegments().get(1) + ".jpg";

      // MODE_PRIVATE overwrites any earlier copy, so image/abc always rewrites abc.jpg in the
      // app's files directory with the current bytes.
      FileOutputStream fos = getContext().openFileOutput(
              uri.getPathSegments().get(1) + ".jpg",
              Context.MODE_PRIVATE);
      fos.write(photo);
      fos.flush();
      fos.close();

      String path = getContext().getFilesDir().getAbsolutePath() + "/";

      // Lists the files whose names start with <id>.jpg and opens the first one found. An
      // IOException while writing or opening makes the method return null.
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
