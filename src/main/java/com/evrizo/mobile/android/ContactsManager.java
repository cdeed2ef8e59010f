/*
 * Keeps the local contacts provider in step with a server contact list, and sends single-contact
 * add, delete, ping and private-contact requests through the app's Volley request queue. A handler
 * on the main looper orders sync requests: each message's arg1 picks the action, and the current
 * SyncState picks which handler method reacts. So a full list fetch starts only from SYNC_NEXT,
 * and a list timeout moves IDLE back to SYNC_NEXT. Server responses become ContentValues that
 * update a row by id, or are inserted when no row matches, and stale or DELETING rows are then
 * purged. Outcomes go out as CONTACT_SYNC_STATE, CONTACT_ADD_STATE, CONTACT_DELETE_STATE and
 * HTTP_ERROR broadcasts with states 256 busy, 257 success and 258 error, plus toasts.
 */
package com.evrizo.mobile.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.sync.SyncResult;

import app.contacts.ContactsManager2;

import java.lang.ref.WeakReference;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest3;
import network.TextRequest;

import parsing.JsonParticipantParser;
import parsing.ParseCallback;

import tasks.TaskRunner;

public class ContactsManager {

	/**
	 * IDLE reacts only to silent list requests, contact requests and timeouts. SYNC_NEXT lets the
	 * next list request start a full sync. SYNC_IN_PROGRESS ignores list requests until the
	 * running full sync ends.
	 */
	enum SyncState { IDLE, SYNC_NEXT, SYNC_IN_PROGRESS }

	/**
	 * applyContactUpdate writes the chosen constant's name into the contactStatus column.
	 */
	public enum ContactStatus { FAVORITE, CONTACT, VIP, BLOCKED }

	/**
	 * Starting in SYNC_NEXT means the first list request runs a full sync whether or not it is
	 * silent.
	 */
	private SyncState syncState = SyncState.SYNC_NEXT;
	private Handler handler;
	private static ContactsManager instance;
	
	/**
	 * Projection of the two version columns, used to compare stored versions with incoming ones.
	 */
	private static final String[] versionKeys = { "imgver", "vcaver" };
	
	/**
	 * Handler bound to the main looper, so state messages and posted toasts run on the UI thread.
	 * It holds the manager weakly and drops a message if the manager has been collected.
	 */
	private static class ContactsHandler extends Handler {

		private final WeakReference<ContactsManager> contactsManager;
		
		ContactsHandler(ContactsManager manager) {
			super(Looper.getMainLooper());
			contactsManager = new WeakReference<ContactsManager>(manager);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			ContactsManager manager = contactsManager.get();
			if(manager != null) {
				// The same arg1 code acts differently per state, e.g. arg1 0 starts a sync only in
				// SYNC_NEXT.
				switch(manager.syncState) {
				case IDLE:
					manager.handleIdleMessage(msg);
					break;

				case SYNC_NEXT:
					manager.handleSyncNextMessage(msg);
					break;
					
				case SYNC_IN_PROGRESS:
					manager.handleSyncInProgressMessage(msg);
					break;
				}
			}
		}
	}
	
	private void handleIdleMessage(Message msg) {
		// arg1 codes: 0 asks for the full list, 1 asks for one contact (query in obj), 2 marks the
		// list as too old.
		switch(msg.arg1) {
		case 0: // request list or contacts
			// A non-silent list request (arg2 0) is ignored while idle. A silent one re-arms
			// SYNC_NEXT and reposts itself.
			if(msg.arg2 == 1) {
				setSyncState(SyncState.SYNC_NEXT);
				// The reposted message keeps arg1 0 and arg2 0, so in SYNC_NEXT it starts the full
				// sync.
				Message m = Message.obtain();
				m.arg1 = 0;
				m.what = 0;
				handler.sendMessageDelayed(m, 100);
			}
			break;
			
		case 1: // request contact
			syncContacts((String) msg.obj);
			break;
			
		// The timeout from scheduleListTimeout only re-arms. The fetch waits for the next list
		// request.
		case 2: // list too old, refresh contact
			setSyncState(SyncState.SYNC_NEXT);
			break;
		}
	}
	
	private void handleSyncNextMessage(Message msg) {
		switch(msg.arg1) {
		case 0: // request list or contacts
			// The state switches before the request goes out, so another arg1 0 arriving before
			// the response finds SYNC_IN_PROGRESS and is ignored.
			setSyncState(SyncState.SYNC_IN_PROGRESS);
			syncContacts(null);
			break;
			
		case 1: // request contact
			syncContacts((String) msg.obj);
			break;
			
		}
	}
	
	/**
	 * List requests (arg1 0) are dropped here, so two full syncs never overlap through this
	 * handler.
	 */
	private void handleSyncInProgressMessage(Message msg) {
		switch(msg.arg1) {
		case 1: // request contact
			syncContacts((String) msg.obj);
			break;
		// A timeout during a full sync re-arms SYNC_NEXT, so the next list request can start a new
		// full fetch.
		case 2:
			setSyncState(SyncState.SYNC_NEXT);
			break;
		}
	}
	
	/**
	 * Leaving SYNC_NEXT first writes UPDATING into the type 999 row of PERSONAL_PRESENCE_URI. It
	 * updates that row and inserts it when no row matched. Other current states only assign the
	 * new state.
	 */
	private void setSyncState(SyncState state) {
		switch(syncState) {
		case SYNC_NEXT:
			// mark the account sync row (type 999) as updating
			ContentValues cv = new ContentValues();
			cv.put("type", Integer.valueOf(999));
			cv.put("data1", ContactsProvider.SyncState.UPDATING.name());
			int updateCount = EvrizoApplication.getInstance().getContentResolver().update(
					ContactsProvider.PERSONAL_PRESENCE_URI, cv, "type = ?", 
					new String[]{ "999" });
			// if this is the first time we are syncing the account
			if(updateCount <= 0) 
				EvrizoApplication.getInstance().getContentResolver().insert(ContactsProvider.PERSONAL_PRESENCE_URI, cv);
			
			// A request for IDLE while in SYNC_NEXT returns here, so the state stays SYNC_NEXT.
			if(state == SyncState.IDLE)
				return;
			break;
		
		default:
			break;
		}
		syncState = state;
	}
	
	/**
	 * Private so getInstance is the only way in. The handler needs this instance for its weak
	 * reference.
	 */
	private ContactsManager() {
		handler = new ContactsHandler(this);
	}

	
	/**
	 * Created lazily on the first call and kept in the static field from then on.
	 */
	public static ContactsManager getInstance() {
		if(instance == null)
			instance = new ContactsManager();
		return instance;
	}
	
	// do a network operation after a short while
	public void requestSync(boolean silent) {
			// The message is delayed 100 ms and handled by whichever state is current when it
			// arrives.
			Message message = Message.obtain();
			message.arg1 = 0; // request list of contacts
			message.what = 0;
			message.arg2 = (silent ? 1 : 0);
			// message.arg2 is used to signal if we need to synchronize result with current data
			
			handler.sendMessageDelayed(message, 100);
	}

	// for individual contact sync this is the query used
	// for complete list when string is empty or null
	private void syncContacts(String query) {
		// With no list URL, nothing is sent and the state goes straight to SYNC_NEXT. This skips
		// setSyncState, so the type 999 row is not touched.
		Uri uri = ContactsUris.getContactsListUrl();
		if( uri == null )
		{
			syncState = SyncState.SYNC_NEXT;
			return;
		}
		// A non-empty query narrows the fetch to matching contacts. Null or empty fetches the
		// whole list.
		if( !TextUtils.isEmpty(query)) {
			uri = uri.buildUpon()
				.appendQueryParameter("query", query)
				.build();
		}
		

		// The listeners capture query, so each response knows whether it answers a full or a
		// single-contact sync.
		Request<?> request = new TextRequest(
				Request.Method.GET, uri.toString(), new Response.Listener<String>(){
			class ResponseHandler implements Runnable {
				private String response;
				public ResponseHandler(String response){
					this.response = response;
				}
				public void run() {
					try {
						// May throw JSONException before any provider write. The catch below then
						// reports an error.
						SyncResult stats = applySyncResponse(this.response, query);
						broadcastSyncDone(query, stats);
						// Only a full list sync moves the state. A single-contact sync leaves it
						// as it was.
						if(TextUtils.isEmpty(query)) // we are syncing whole list
							setSyncState(SyncState.IDLE);
						// Both full and single-contact successes restart the list timeout.
						scheduleListTimeout();
					} catch (JSONException e) {
						// On an unparseable response the full sync returns to SYNC_NEXT, so a
						// later list request can retry.
						broadcastSyncError(query);
						if(TextUtils.isEmpty(query)) // we are syncing whole list
							setSyncState(SyncState.SYNC_NEXT);
					}
				}
			}
			
			public void onResponse(String response) {
				// Parsing and provider writes are handed to TaskRunner instead of running inside
				// onResponse.
				TaskRunner.execute(new ResponseHandler(response));
			}
			
		}, new Response.ErrorListener() {

			// Network failures follow the same path as parse failures: error broadcast, and
			// SYNC_NEXT for a full sync.
			public void onErrorResponse(VolleyError error) {
				broadcastSyncError(query);
				if(TextUtils.isEmpty(query)) // we are syncing whole list
					setSyncState(SyncState.SYNC_NEXT);
			}
			
		});
		// Caching is off so every sync reaches the server rather than reusing an earlier response.
		request.setShouldCache(false);
		
		EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
	}
	

	/**
	 * An empty or null query means a full list sync. It first resets inlist and at the end drops
	 * rows marked DELETING. An unparseable response throws JSONException before any local data
	 * changes.
	 */
	public SyncResult applySyncResponse(String response, final String query) throws JSONException {
		
		// Parsing first means a malformed body throws before inlist is cleared.
		JSONObject json = new JSONObject(response);
		if( TextUtils.isEmpty(query))
		{
			// full list sync: clear the in-list flag, the response sets it again
			ContentValues clearValues = new ContentValues();
			// Every listed contact loses its in-list flag. Participants in the response set it
			// again through their update values, and the rest stay at 0.
			clearValues.put("inlist", "0");
			try {
				EvrizoApplication.getInstance().getContentResolver().update(
					ContactsProvider.CONTACTS_URI, 
					clearValues, 
					"inlist = ?", 
					new String[]{"1"});
			} catch (NullPointerException npe){}
		}
		

		// Counters filled by the callback below and read by broadcastSyncDone and the notify
		// check.
		final SyncResult result = new SyncResult();
		
		if(json != null) {
			JsonParticipantParser.parseParticipants(response, new ParseCallback() {
	
				@Override
				public void onParticipant(ContentValues values) {
					try {
						// lastMatch records the query that returned this row, or null for a full
						// list.
						values.put("lastMatch", query);
						
						String id = values.getAsString("id");
						values.put("timestamp", System.currentTimeMillis());
						values.put("lastSeen", System.currentTimeMillis());  // last time the contact was seen by a list sync
						// The sync flags are added to the same values, so one update writes data
						// and flags together.
						markSyncFlags(id, values);
						
						Uri uri = ContactsProvider.CONTACTS_URI;
						int count = EvrizoApplication.getInstance().getContentResolver()
								.update(Uri.withAppendedPath(uri, id), values, null, null);
						// A count of 0 means no row has this id, so the contact is inserted as
						// new. Any present version gets UPDATING, and a vCard fetch is queued.
						if(count <= 0) {
							if(values.containsKey("imgver")) {
								values.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
							}
							if(values.containsKey("vcaver")) {
								values.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
								ContactSyncManager.getInstance().syncContact(id);
							}
							EvrizoApplication.getInstance().getContentResolver().insert(uri, values);
							result.stats.inserted += 1;
						} else {
							result.stats.updated += 1;
						}
					} catch (RemoteException e) {
						// A failed provider call skips this participant and is counted, and the
						// loop goes on.
						result.stats.remoteErrors += 1;
					} catch (NullPointerException npe)
					{
						// ignore, app was shutdown during sync
					}
					
				}
	
				@Override
				public void onError(JSONException e) {
					// Counts participants the parser could not read. Other participants are still
					// processed.
					result.stats.parseErrors += 1;
				}
				
			});
		}
		
		// Removes raw contacts last seen more than a day ago (24*60*60*1000 = 86400000 ms) that
		// are not in the list. With a current time of 100000000, rows with lastSeen at or below
		// 13600000 and inlist other than 1 go.
		result.stats.deleted = EvrizoApplication.getInstance().getContentResolver()
				.delete(ContactsProvider.RAW_CONTACTS_URI,
						"lastSeen"
							+ " <= "
							+ Long.toString(System.currentTimeMillis() - 24*60*60*1000L)
								+ " AND " 
							+ "inlist"
							+ " != 1",
				null);
	
		// DELETING rows are purged only after a full list, since a single-contact query cannot
		// show that a contact left the list.
		if(TextUtils.isEmpty(query)) {
			try {
				int deleteCount = EvrizoApplication.getInstance().getContentResolver()
					.delete(ContactsProvider.CONTACTS_URI, 
						"contactSync = ?", 
						new String[]{ContactsProvider.SyncState.DELETING.name()});
				result.stats.deleted += deleteCount;
			} catch (NullPointerException npe){}

		}
		// Observers of CONTACTS_URI are told only when rows were added or changed. Deletions alone
		// send no notification.
		if(result.stats.inserted > 0 || result.stats.updated > 0)
		{
			try {
				
				EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.CONTACTS_URI, null);
			}
			catch(NullPointerException npe){}
		}
		
		return result;
	}
	
	/**
	 * Compares the incoming imgver and vcaver with the stored row and sets imgSync or vcardSync to
	 * UPDATING when they differ, when the stored value is null, or when no row exists. A version
	 * that matches adds no flag.
	 */
	private void markSyncFlags(String contactId, ContentValues values) throws RemoteException {
		Cursor q = EvrizoApplication.getInstance().getContentResolver()
				.query(ContactsProvider.RAW_CONTACTS_URI, 
						ContactsManager.versionKeys, "id" 
							+ " = ?", new String[]{ contactId }, null);
		if(q != null) {
			try {
				if(q.getCount() > 0) {
					q.moveToFirst();
					if(values.containsKey("imgver") 
							&& !values.getAsString("imgver")
								.equals(q.getString(q.getColumnIndex("imgver")))) {
						values.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
					}
					if(values.containsKey("vcaver") 
							&& !values.getAsString("vcaver")
								.equals(q.getString(q.getColumnIndex("vcaver")))) {
						values.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
					}
				} else { // new contact, ask for everything
					if(values.containsKey("imgver")) {
						values.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
					}
					if(values.containsKey("vcaver")) {
						values.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
					}
				}
			} finally {
				q.close();
			}
		}
	}
	
	/**
	 * Empty or null ids are ignored. Any state handles arg1 1 by fetching just that contact.
	 */
	public void queueSync(String contactId) {
		if(!TextUtils.isEmpty(contactId)) {
			Message message = Message.obtain();
			message.arg1 = 1; // contact sync, never modifies list
			message.what = 1;
			message.obj = contactId;
			
			handler.sendMessageDelayed(message, 100);
		}
	}
	

	/**
	 * Resets presence fields on every contact row (null selection), marks every image for refetch,
	 * then trims capabilities.
	 */
	public void resetPresenceFlags() {
		ContentValues values = new ContentValues();
		values.put("incall", Boolean.FALSE);
		values.put("idle", Boolean.FALSE);
		values.put("avail", "-1");
		values.put("role", "null");
		values.put("act_exp", "never");
		values.put("act_id", "null");
		values.put("note", "");
		values.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
		EvrizoApplication.getInstance().getContentResolver().update(ContactsProvider.CONTACTS_URI, 
				values, null, null);

		// contacts with SMS keep only SMS, the remaining ones with MESSAGE get no caps
		ContentValues vs = new ContentValues();
		// The order matters: "SMS,MESSAGE" becomes "SMS" here and no longer matches '%MESSAGE%'
		// below, while "MESSAGE" alone becomes "". Swapping the two updates would clear both.
		vs.put("caps", "SMS");
		EvrizoApplication.getInstance().getContentResolver().update(ContactsProvider.CONTACTS_URI, vs, 
				"caps"+" like '%SMS%'", 
				null);
		vs = new ContentValues();
		vs.put("caps", "");
		EvrizoApplication.getInstance().getContentResolver().update(ContactsProvider.CONTACTS_URI, vs, 
				"caps"+" like '%MESSAGE%'", 
				null);
		
		try {
		// A single notification covers all three updates.
		EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.CONTACTS_URI, null);
		} catch (NullPointerException npe){}

	
	}
	
	
	
	/**
	 * Fire-and-forget DELETE of a personal contact on the server. Local rows are not touched, and
	 * both outcomes are ignored. With no URL, nothing is sent.
	 */
	public static void deletePrivateContact(final String contactId) {
		Uri uri = ContactsUris.getPersonalContactsUrl();
		if(uri != null) {
			uri = uri.buildUpon().appendPath(contactId).build();
		
			Request<String> request = new TextRequest(
					Request.Method.DELETE, uri.toString(), 
					new Response.Listener<String>(){
	
				public void onResponse(String status){}
				
			}, new Response.ErrorListener() {
	
				public void onErrorResponse(VolleyError error) {
				}
				
			});
			EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
		}
	}	

	
	/**
	 * Broadcasts busy, then sends DELETE to the contact list URL. Only a success changes the local
	 * row.
	 */
	public void deleteContact(final String id) {
		Uri uri = ContactsUris.getContactsListUrl();
		if(uri != null) {
			uri = uri.buildUpon().appendPath(id).build();
			
			Intent intent = new Intent("CONTACT_DELETE_STATE");
			intent.putExtra("contact_id", id);
			intent.putExtra("state", 256); // busy
			try {
				EvrizoApplication.getInstance().sendBroadcast(intent);
			} catch (NullPointerException npe){}
			
			final Uri delUri = uri;
			Request<String> request = new TextRequest(
					Request.Method.DELETE, delUri.toString(), 
					new Response.Listener<String>(){
	
				// The row is kept but leaves the list, and contactSync is cleared so the DELETING
				// purge in a full sync will not match it.
				public void onResponse(String status){
					ContentValues values = new ContentValues();
					values.put("inlist", 0);
					values.put("contactSync", ""); // dont sync this record anymore
					EvrizoApplication.getInstance()
						.getContentResolver()
						.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, id), 
								values, null, null);
					EvrizoApplication.getInstance().getContentResolver().notifyChange(
						Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, id), null);
					Intent intent = new Intent("CONTACT_DELETE_STATE");
					intent.putExtra("contact_id", id);
					intent.putExtra("state", 257); // success
					EvrizoApplication.getInstance().sendBroadcast(intent);
				}
				
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Stays 0 when there is no network response, as on a timeout, which then takes
					// the error branch.
					int status = 0;
					if(error != null && error.networkResponse != null) {
						status = error.networkResponse.statusCode;
					}
					if(status >= 400 && status < 500)
					{
						Intent intentError = new Intent("HTTP_ERROR");
						// Here this is the anonymous error listener, so the extra carries that
						// listener's class name, not ContactsManager.
						intentError.putExtra("HTTP_ERROR", this.getClass().getName());
						intentError.putExtra("HTTP_ERROR_CODE", status);
						EvrizoApplication.getInstance().sendBroadcast(intentError);
					}
					else
					{
						Intent intent = new Intent("CONTACT_DELETE_STATE");
						intent.putExtra("contact_id", id);
						intent.putExtra("state", 258); // error
						EvrizoApplication.getInstance().sendBroadcast(intent);		
						
						// delete true selects the remove wording for the failure toast.
						ContactsManager.this.showContactToast(258, id, true);
					}
				}
				
			});
			
			EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
		}
	}

	/**
	 * Arms a single pending "list too old" message. When it arrives it moves IDLE or
	 * SYNC_IN_PROGRESS back to SYNC_NEXT.
	 */
	private void scheduleListTimeout() {
		// removeMessages matches on what, which is why what is set to 2 alongside arg1. An earlier
		// pending timeout is replaced, not stacked.
		handler.removeMessages(2);
		Message message = Message.obtain();
		message.arg1 = 2; // list too old, perform refresh (contact will be invalidated by then)
		message.what = 2; 
		message.obj = "list too old";
		
		
		// Delay in milliseconds from settings, 30000 by default. A non-numeric setting makes
		// parseInt throw NumberFormatException.
		int delay = Integer.parseInt(AppSettings.getInstance()
				.getString(AppSettings.SettingKey.TimeoutUpdateFromServer, "30000"));
		
		
		handler.sendMessageDelayed(message, delay);
	}

	/**
	 * The QUERY extra is present only for single-contact syncs, so receivers can tell them from a
	 * full list sync.
	 */
	private void broadcastSyncError(String query) {
		Intent intent = new Intent("CONTACT_SYNC_STATE");
		intent.putExtra("state", 258); // error
		if(!TextUtils.isEmpty(query))
			intent.putExtra("QUERY", query);
		
		try {
			EvrizoApplication.getInstance().sendBroadcast(intent);
		} catch (NullPointerException npe){}
	}
	
	/**
	 * contact_count is inserted plus updated. For example, 3 new and 7 changed rows report 10, and
	 * deletions are not counted.
	 */
	private void broadcastSyncDone(String query, SyncResult result) {
		Intent intent = new Intent("CONTACT_SYNC_STATE");
		intent.putExtra("state", 257); // success
		intent.putExtra(
				"contact_count", 
				result.stats.inserted + result.stats.updated);
		if(!TextUtils.isEmpty(query))
			intent.putExtra("QUERY", query);
		
		try {
			EvrizoApplication.getInstance().sendBroadcast(intent);
		} catch (NullPointerException npe){}
	}

	
	/**
	 * Broadcasts busy, then PUTs an empty JSON object to the list URL with the id appended. With
	 * no list URL, neither happens.
	 */
	public void addContact(String participantId) {
		
		Uri uri = ContactsUris.getContactsListUrl();
		if(uri != null) {
			Intent intent = new Intent("CONTACT_ADD_STATE");
			intent.putExtra("contact_id", participantId);
			intent.putExtra("state", 256); // busy
			try {
				EvrizoApplication.getInstance().sendBroadcast(intent);
			} catch (NullPointerException npe){}
			
			uri = uri.buildUpon().appendPath(participantId).build();
			
			final String contactId = participantId;
			final Uri addUri = uri;
			JsonRequest3 request = new JsonRequest3(
					Request.Method.PUT, addUri.toString(), 
					new JSONObject(),
					new Response.Listener<JSONObject>(){
	
						public void onResponse(JSONObject arg0) {
							// A success is passed on as status 200 with inList 1, which sets
							// inlist and starts a detail sync.
							applyContactUpdate(200, contactId, null, 1);
						}
				
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					int status = 0;
					if(error != null && error.networkResponse != null) {
						status = error.networkResponse.statusCode;
					}
					// The real HTTP status, or 0, goes through applyContactUpdate first. The
					// explicit error broadcast and toast follow whatever it did.
					applyContactUpdate(status, contactId, null, 1);
					
					Intent intent = new Intent("CONTACT_ADD_STATE");
					intent.putExtra("contact_id", contactId);
					intent.putExtra("state", 258); // error
					EvrizoApplication.getInstance().sendBroadcast(intent);
					
					ContactsManager.this.showContactToast(258, contactId, false);
					
				}
				
			});
			
			EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
		}
	}
	
	/**
	 * Removes a contact from the buddy list on the server. With silent set, neither outcome
	 * reaches applyContactUpdate, so no broadcast, toast or local change happens.
	 */
	public void removeRemoteContact(final String id, final boolean silent) {
		Uri uri = ContactsUris.getBuddyListUrl();
		if(uri != null) {
			uri = uri.buildUpon().appendPath(id).build();
			
			final Uri delUri = uri;
			Request<String> request = new TextRequest(
					Request.Method.DELETE, delUri.toString(), 
					new Response.Listener<String>(){
	
				public void onResponse(String status){
					if(!silent) // only report removals that are not silent
						ContactsManager.this.applyContactUpdate(200, id, null, 0);
				}
				
			}, new Response.ErrorListener() {

				public void onErrorResponse(VolleyError error) {
					int status = 0;
					if(error != null && error.networkResponse != null) {
						status = error.networkResponse.statusCode;
					}
					if(!silent) // only report removals that are not silent
						ContactsManager.this.applyContactUpdate(status, id, null, 0);
				}
				
			});
			
			EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
		}
	}

	// changes contact in list
	private void applyContactUpdate(
			final int responseCode, 
			final String addedContact, 
			final ContactStatus status,
			final int inList) {
		// Only exactly 200 counts as success. 4xx codes become HTTP_ERROR, and every other code,
		// including 0 for timeouts, is a failure.
		if(responseCode == 200) {
			ContentValues values = new ContentValues();
			values.put("inlist", inList);
			if(status != null) {
				// Each branch stores the constant's name, so contactStatus holds FAVORITE,
				// CONTACT, BLOCKED or VIP. A null status leaves the column unchanged.
				switch(status) {
				case FAVORITE:
					values.put("contactStatus", ContactStatus.FAVORITE.name());
					break;

				case CONTACT:
					values.put("contactStatus", ContactStatus.CONTACT.name());
					break;
					
				case BLOCKED:
					values.put("contactStatus", ContactStatus.BLOCKED.name());
					break;
				case VIP:
					values.put("contactStatus", ContactStatus.VIP.name());
					break;
				}				

			}
			EvrizoApplication.getInstance()
				.getContentResolver()
				.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, addedContact), values, null, null);
			
			EvrizoApplication.getInstance().getContentResolver().notifyChange(
					Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, addedContact), null);
			// Success is reported as CONTACT_ADD_STATE 257 even for removals (inList 0).
			Intent intent = new Intent("CONTACT_ADD_STATE");
			intent.putExtra("contact_id", addedContact);
			intent.putExtra("state", 257); // success
			EvrizoApplication.getInstance().sendBroadcast(intent);
			
			Cursor cursor = EvrizoApplication.getInstance().getContentResolver().query(
					ContactsProvider.RAW_CONTACTS_URI, 
					ContactsManager.versionKeys, 
					"id = ?",
					new String[]{ addedContact } , null);
			try {
				if (cursor != null && cursor.moveToFirst()
						&& !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("vcaver")))) {
					cursor.getString(cursor.getColumnIndex("vcaver"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
				
			// after the server response, sync the contact's details
			ContactSyncManager.getInstance().syncContact(addedContact);
			
		} else if(responseCode >= 400 && responseCode < 500) {
			// As in deleteContact, the code is broadcast for a general handler, but here the extra
			// names ContactsManager.
			Intent httpErrorIntent = new Intent("HTTP_ERROR");
			httpErrorIntent.putExtra("HTTP_ERROR", this.getClass().getName());
			httpErrorIntent.putExtra("HTTP_ERROR_CODE", responseCode);
			EvrizoApplication.getInstance().sendBroadcast(httpErrorIntent);
		} else { // 500 or timeout 0
			Intent intent = new Intent("CONTACT_ADD_STATE");
			intent.putExtra("contact_id", addedContact);
			intent.putExtra("state", 258); // error
			EvrizoApplication.getInstance().sendBroadcast(intent);
			

			// Toast wording: with no status, inList 1 means an add failed and 0 a removal.
			// FAVORITE maps to add and CONTACT to remove. VIP and BLOCKED show no toast.
			if(status == null)
			{
				if(inList == 1)
					this.showContactToast(258, addedContact, false);
				else if (inList == 0)
					this.showContactToast(258, addedContact, true);
			} else
			{
				if(status == ContactStatus.FAVORITE)
					this.showContactToast(258, addedContact, false);
				else if(status == ContactStatus.CONTACT)
					this.showContactToast(258, addedContact, true);
			}
		}
	}
	
	
	
	/**
	 * Builds and shows a toast on the handler's main looper thread. The name lookup runs inside
	 * the posted runnable, not on the caller's thread.
	 */
	private void showContactToast(int status, String contactId, boolean delete) {
		
		final Handler handler = this.handler;
		final int toastStatus = status;
		final boolean removeOp = delete;
		final String contactIdValue = contactId;
		 
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					String displayName = "";
					
					if(contactIdValue != null)
					{
						Cursor nameCursor = EvrizoApplication
								.getInstance()
								.getContentResolver()
								.query(ContactsProvider.RAW_CONTACTS_URI, new String[]{"fname", "lname"}, 
										"id" + " = ?", 
										new String[]{ contactIdValue }, 
										null);
						
						if(nameCursor != null)
						{
							try {
								if(nameCursor.moveToFirst())
								{
									String firstName;
									String lastName;
									lastName = nameCursor.getString(
											nameCursor.getColumnIndex("lname"));
									firstName = nameCursor.getString(
											nameCursor.getColumnIndex("fname"));
									
									// Name joining: fname "Ann" with lname "Lee" gives "Ann Lee".
									// With only lname, it gives " Lee" with a leading space. With
									// neither, or no row, it stays "".
									if(!TextUtils.isEmpty(firstName))
										displayName = firstName;
									if(!TextUtils.isEmpty(lastName))
										displayName = displayName + " " + lastName;
								}
							} finally {
								nameCursor.close();
							}
						}
					}
					String message;
					if(removeOp)
					{
						message = EvrizoApplication.getInstance().getString(
								R.string.toast_contact_removed, 
								displayName);
						// Any status other than 257 replaces the success text with the failure
						// string for the same operation.
						if(toastStatus != 257)
							message = EvrizoApplication.getInstance().getString(
									R.string.toast_contact_remove_failed, 
									displayName);
					}
					else
					{
						message = EvrizoApplication.getInstance().getString(
								R.string.toast_contact_added, 
								displayName);
						if(toastStatus != 257)
							message = EvrizoApplication.getInstance().getString(
									R.string.toast_contact_add_failed, 
									displayName);
					}
					
					
					// Failures use the inflated warning layout with a long duration. Success goes
					// through EvrizoAlertsManager.
					if(toastStatus != 257)
					{
						// Failure toasts use the inflated toast_warning layout with its
						// warningText view.
						LayoutInflater inflater = (LayoutInflater) EvrizoApplication
								.getInstance().getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);

						// Inflate your custom layout
						View layout = inflater.inflate(R.layout.toast_warning,null);

						// Set your text
						TextView text = layout
								.findViewById(R.id.warningText);
						text.setText(message);

						// Create and show the Toast!
						Toast toast = new Toast(
								EvrizoApplication.getInstance());
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						toast.show();
					} else {
						EvrizoAlertsManager.getInstance().showToast(message);
						
					}
				} catch(NullPointerException e)
				{
					// app shutdown in progress
				}
			}
		};
		// Posting keeps every Toast call on the main looper, whatever thread the network callback
		// used.
		handler.post(r);
	}
	
	
	
	/**
	 * Fire-and-forget POST of an empty JSON object to the buddy list entry for contactId. Both
	 * outcomes are ignored.
	 */
	public static void postContactPing(String contactId)
	{
		Uri uri = ContactsUris.getBuddyListUrl();
		if(uri != null) {
			uri = uri.buildUpon().appendPath(contactId).build();
			
			final Uri pingUri = uri;
			JsonRequest3 request = new JsonRequest3(
					Request.Method.POST, pingUri.toString(), 
					new JSONObject(),
					new Response.Listener<JSONObject>(){
	
				public void onResponse(JSONObject response){
				}
				
			}, new Response.ErrorListener() {

				public void onErrorResponse(VolleyError error) {
				}
				
			});
			
			EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
		}
		
	}

	/**
	 * POSTs an account description to the personal contacts URL. The returned participant is
	 * inserted locally, and matching history rows are linked to it.
	 */
	public static void addPrivateContact(
			final EvrizoApplication app,
			String accountJSon) {

			Uri url = ContactsUris.getPersonalContactsUrl();
			if(url != null) {
				// If accountJSon does not parse, the stack trace is printed and an empty JSON
				// object is posted instead.
				JSONObject requestObject = new JSONObject(); {
					try {
						requestObject = new JSONObject(accountJSon);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				JsonRequest3 request = new JsonRequest3(Request.Method.POST, 
						url.toString(), requestObject, new Response.Listener<JSONObject>() {

							public void onResponse(JSONObject response) {
								ContactsManager2.getInstance(app).invalidate(null, false);
								JsonParticipantParser.parseParticipant(response, new ParseCallback() {

									public void onParticipant(ContentValues values) {
										try {
											JSONArray addrbook = null;
											// phoneNumbers is moved out of the values before the
											// insert, so it is not written to the contact row and
											// is used only for the history match.
											if(values.containsKey("phoneNumbers")) {
												addrbook = new JSONArray(values.getAsString("phoneNumbers"));
												values.remove("phoneNumbers");
											}
											values.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
											
											app.getContentResolver().insert(Uri.withAppendedPath(
												ContactsProvider.CONTACTS_URI, 
												values.getAsString("id")), 
												values);
											
											// An empty or missing phone list skips the history
											// update, so an empty where clause is never built.
											if(addrbook != null && addrbook.length() > 0) {
												ContentValues updateValues = new ContentValues();
												updateValues.put ("contactId", values.getAsString("id"));
												String displayName = values.getAsString("fname");
												
												if(values.containsKey("lname")) {
													String lastName = values.getAsString("lname");
													if(!TextUtils.isEmpty(lastName))
														displayName += " " + lastName;
												}
												updateValues.put ("displayName", displayName);
												
												String where = "";
												String[] whereArgs = new String[addrbook.length()];
												// Builds one placeholder per number. Two phones give
												// "number = ? OR number = ?" with whereArgs holding
												// both numbers in the same order.
												for(int i = 0; i < addrbook.length(); i++) {
													
													JSONObject phone = addrbook.getJSONObject(i);
													whereArgs[i] = phone.getString("phoneNumber");
													where += "number" + " = ?";
													if(i+1 < addrbook.length()) where += " OR ";
												}
												
												app.getContentResolver().update(
														ContactsProvider.HISTORY_URI, 
														updateValues, 
														where, 
														whereArgs);
												
												app.getContentResolver().notifyChange(ContactsProvider.HISTORY_URI, null);
											}
										} catch(JSONException e) {
											e.printStackTrace();
										}
									}

									public void onError(JSONException e) {
											Logger2.log(
												"addPrivateContact", "parse error");
									}
								});
							}

				}, new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
					}
				});
				EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
			}
			}

	/**
	 * Parcelable enum carrying an extra option string. Since enum constants are process-wide
	 * singletons, setting the option on one READ changes it for every use of READ.
	 */
	public enum PresenceAccesRight implements Parcelable {
		NONE,
		READ,
		WRITE;

		public static final Parcelable.Creator<PresenceAccesRight> CREATOR = new Parcelable.Creator<PresenceAccesRight>() {
			@Override
			public PresenceAccesRight createFromParcel(Parcel parcel) {
				// Reads the ordinal, then the option, in the order writeToParcel wrote them. An
				// ordinal outside 0 to 2 throws ArrayIndexOutOfBoundsException.
				PresenceAccesRight right = PresenceAccesRight.values()[parcel.readInt()];
				right.setRights(parcel.readString());
				return right;
			}

			@Override
			public PresenceAccesRight[] newArray(int size) {
				return new PresenceAccesRight[size];
			}
		};

		private String option;

		/**
		 * Exact, case-sensitive name match. Any other text, or null, returns null rather than
		 * throwing like valueOf.
		 */
		public static PresenceAccesRight getEnum(String name) {
			if(TextUtils.equals(name, "NONE"))
				return NONE;
			if(TextUtils.equals(name, "READ"))
				return READ;
			if(TextUtils.equals(name, "WRITE"))
				return WRITE;
			return null;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// Ordinal first, then option. createFromParcel depends on this order.
			parcel.writeInt(ordinal());
			parcel.writeString(option);
		}

		private void setRights(String option) {
			this.option = option;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String getRights() {
			return option;
		}
	}
}
