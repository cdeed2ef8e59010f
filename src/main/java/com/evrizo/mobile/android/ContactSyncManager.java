/*
 * Keeps contact vCards and avatars in the contacts provider up to date and broadcasts the progress
 * of each sync. The single instance is created lazily, and creating it first scans the provider
 * and flags stale contacts and the personal entry as UPDATING. syncContact loads combined contact
 * info on an I/O thread, writes the parsed vCard as a batch, stores the avatar, and ends with a
 * completed or failed broadcast. The syncingIds set, guarded by its own monitor, holds the ids
 * whose sync is in flight: syncContact adds an id and the completed and failed broadcasts remove
 * it, so each id has at most one sync running.
 */
package com.evrizo.mobile.android;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import io.reactivex.schedulers.Schedulers;
import app.contacts.ContactInfoLoader;
import vcard.VcardParser;
import vcard.VcardParseListener;
import org.json.JSONException;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ContactSyncManager {
	private static ContactSyncManager instance;
	/**
	 * Ids, with spaces already replaced by %20, whose sync has started and not yet ended; every
	 * access synchronizes on the set itself because observer callbacks run on I/O scheduler
	 * threads.
	 */
	private HashSet<String> syncingIds=new HashSet<String>();
	
	private ContactSyncManager() {
		cleanupStaleEntries();
	}
	
    /**
     * Sends the VCARD_SYNC_STATE broadcast with state 258, then frees the id so a later
     * syncContact call can start again; an empty or null id is left out of the intent but is still
     * removed from the set.
     */
    final void broadcastSyncFailed(String id) {
        Intent intent = new Intent("VCARD_SYNC_STATE");
        intent.putExtra("state", 258);
        if (!TextUtils.isEmpty(id)) {
            intent.putExtra("contactId", id);
        }
        EvrizoApplication.getInstance().sendBroadcast(intent);
        synchronized (syncingIds) {
            syncingIds.remove(id);
        }
    }
	
	/**
	 * Sends state 256 when a sync begins; unlike the completed and failed broadcasts, it leaves
	 * syncingIds untouched.
	 */
	private void broadcastSyncStarted(String id) {
		Intent intent = new Intent("VCARD_SYNC_STATE");
		intent.putExtra("state", 256);
		if (!TextUtils.isEmpty(id)) {
			intent.putExtra("contactId", id);
		}
		EvrizoApplication.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * Sends state 257 and frees the id, the same way broadcastSyncFailed does.
	 */
	final void broadcastSyncCompleted(String id) {
		Intent intent = new Intent("VCARD_SYNC_STATE");
		intent.putExtra("state", 257);
		if (!TextUtils.isEmpty(id)) {
			intent.putExtra("contactId", id);
		}
		EvrizoApplication.getInstance().sendBroadcast(intent);
		synchronized (syncingIds) {
			syncingIds.remove(id);
		}
	}
	
	/**
	 * Creates the instance on the first call, which also runs the stale-entry scan once; later
	 * calls return the same object.
	 */
	public static ContactSyncManager getInstance() {
		if (instance == null) {
			instance = new ContactSyncManager();
		} 
		return instance;
	}
	
	// Flags every contact (and the personal entry) whose last sync is two days old or more for updating.
	private void cleanupStaleEntries() {
		Cursor c = EvrizoApplication.getInstance()
            .getContentResolver()
            .query(
                    ContactsProvider.RAW_CONTACTS_URI,
                    new String[]{"id",
                                 "vcaver",
                                 "vcardSync"},
                    "vcardSync != ?",
                    new String[]{ContactsProvider.SyncState.UPDATING.name()}, null);
		
		if (c!=null) {
			try {
				// The query already excludes rows marked UPDATING. On an empty cursor, moveToFirst
				// fails and isAfterLast is true, so the loop body never runs.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					try {
						// 172800000 ms is 48 hours; for example, a row stamped 1,000,000 is
						// flagged once the clock reaches 173,800,000. The flag is written through
						// CONTACTS_URI plus the id, not through the raw-contacts URI that was
						// queried.
						if (c.getLong(c.getColumnIndex("vcardSync"))+172800000L<=System.currentTimeMillis()) {
							ContentValues cv = new ContentValues();
							cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
							EvrizoApplication.getInstance().getContentResolver()
                                    .update(
                                            Uri.withAppendedPath(
                                                    ContactsProvider.CONTACTS_URI,
                                                    c.getString(c.getColumnIndex("id"))),
                                            cv, null, null);
						}
					}catch(NumberFormatException ex) {
						// A timestamp that cannot be read as a number flags the row the same way.
						ContentValues cv = new ContentValues();
						cv.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());
						EvrizoApplication.getInstance().getContentResolver()
                            .update(
                                    Uri.withAppendedPath(
                                            ContactsProvider.CONTACTS_URI,
                                            c.getString(c.getColumnIndex("id"))),
                                    cv, null, null);
					}
					// Advancing stays outside the inner try, so one bad row does not stop the
					// scan.
					c.moveToNext();
				}
			} finally {
				c.close();
			}
		}
		
		Cursor pc= EvrizoApplication.getInstance()
            .getContentResolver()
            .query(
                    ContactsProvider.PERSONAL_PRESENCE_URI,
                    null,
                    "type = ?",
                    new String[]{"999"}, null);
		
		if (pc!=null) {
			try {
				// Only the first row of type 999 is checked; its data1 column holds the timestamp.
				if (pc.getCount()>0) {
					pc.moveToFirst();
					try {
						if (pc.getLong(pc.getColumnIndex("data1"))+172800000L<=System.currentTimeMillis()) {
							markUpdating();
						}
					} catch(NumberFormatException ex) {
						
					}
				}
			} finally {
				pc.close();
			}
		}
	}
	
	/**
	 * Writes UPDATING into data1 of every personal presence row of type 999, the same column the
	 * scan compares against; it is public so callers can flag the personal entry directly.
	 */
	public void markUpdating() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("data1", ContactsProvider.SyncState.UPDATING.name());
			EvrizoApplication.getInstance().getContentResolver()
                    .update(
                            ContactsProvider.PERSONAL_PRESENCE_URI,
                            cv,
                            "type = ?",
                            new String[]{"999"});
		} catch(NumberFormatException ex) {
			
		}
	}
	
	public void syncContact(String id) {
		// Spaces become %20 before the id is used as the set key, the broadcast extra and the
		// appended URI path; for example, "ann lee" becomes "ann%20lee".
		final String safeId = id.replace(" ", "%20");
		synchronized (syncingIds) {
			// A second call for an id already in flight returns without any broadcast.
			if (syncingIds.contains(safeId)) {
				return;
			}
			syncingIds.add(safeId);
		}
		broadcastSyncStarted(safeId);

		// The load and all observer callbacks run on I/O scheduler threads, not on the caller's
		// thread.
		ContactInfoLoader.loadCombinedInfo(EvrizoApplication.getInstance(), safeId, true)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(new Observer<CombinedContactInfo>() {

					// Set when the vCard parse or the batch apply fails, after the failure
					// broadcast is sent, so onComplete does not also send the completed state.
					private volatile boolean failed;

					// Stamps vcardSync with the current time and sends the failure state. The next
					// stale scan therefore treats the contact as fresh for two days.
					@Override
					public void onError(Throwable e) {
						ContentValues cv = new ContentValues();
						cv.put("vcardSync", System.currentTimeMillis());
						EvrizoApplication.getInstance().getContentResolver()
								.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI,
										safeId),
										cv, null, null);
						broadcastSyncFailed(safeId);
					}

					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(CombinedContactInfo combinedContactInfo) {
						// The user's own non-empty first name is committed as the user display
						// name setting.
						String firstName = combinedContactInfo.contactDTO.getFirstname();
						if (!TextUtils.isEmpty(firstName) && safeId.equalsIgnoreCase(AppSettings.getInstance().getUserAddress())) {
							AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.UserDisplayName, firstName);
							AppSettings.getInstance().commitChanges();
						}

						// The vCard DTO is serialized back to JSON with Gson because the parser
						// takes a JSON string together with the contact id.
						VcardParser.getInstance()
								.parseVcard(
										new Gson().toJson(combinedContactInfo.vcardDTO, VcardDTO.class),
										safeId,
										new VcardParseListener() {

									@Override
									public void onParseError(JSONException ex) {
										// A vCard that fails to parse ends with the failure
										// broadcast.
										ex.printStackTrace();
										failed = true;
										broadcastSyncFailed(safeId);
									}

									@Override
									public void onOperationsReady(ArrayList<ContentProviderOperation> ops) {
										try {
											// Errors while applying the batch are logged and end
											// with the failure broadcast.
											EvrizoApplication.getInstance().getContentResolver().applyBatch(ContactsProvider.AUTHORITY, ops);
											EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.VCARD_URI, null);
											EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.PERSONAL_DETAILS_NO_FIELDS_URI, null);
											EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);

										} catch (RemoteException
												| OperationApplicationException e) {
											e.printStackTrace();
											failed = true;
											broadcastSyncFailed(safeId);
										}
									}
								});

						Bitmap bitmap = combinedContactInfo.bitmap;
						// Without a bitmap, no image row is touched.
						if (bitmap != null) {
							ContentValues cvImage = new ContentValues();
							cvImage.put(
									"cid",
									safeId);
							// If scaling or compression throws, the exception is dropped and
							// cvImage keeps only cid, so the update or insert below still runs
							// with just that column.
							try {
								// The thumbnail is scaled to the contact_thumbnail and
								// contact_thumbnail_height dimensions without filtering; both
								// images are stored as JPEG at quality 100.
								Bitmap bitmapThumb = Bitmap
										.createScaledBitmap(
												bitmap,
												EvrizoApplication
														.getInstance()
														.getResources()
														.getDimensionPixelSize(
																R.dimen.contact_thumbnail),
												EvrizoApplication
														.getInstance()
														.getResources()
														.getDimensionPixelSize(
																R.dimen.contact_thumbnail_height),
												false);
								ByteArrayOutputStream blobThumb = new ByteArrayOutputStream();
								bitmapThumb.compress(Bitmap.CompressFormat.JPEG,
										100, blobThumb);
								cvImage.put("thumb",
										blobThumb.toByteArray());

								ByteArrayOutputStream blob = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG,
										100, blob);
								cvImage.put("data", blob.toByteArray());
								cvImage.put("type",
										"avatar");
							} catch (Exception e) {
							}
							int count = EvrizoApplication.getInstance()
									.getContentResolver()
									.update(Uri.withAppendedPath(
											ContactsProvider.IMAGE_URI,
											safeId), cvImage,
											null, null);
							// Updating first and inserting only when no row matched creates the
							// image row once and replaces it on later syncs.
							if (count <= 0) {
								EvrizoApplication.getInstance()
										.getContentResolver()
										.insert(Uri.withAppendedPath(
												ContactsProvider.IMAGE_URI,
												safeId),
												cvImage);
							}
							EvrizoApplication.getInstance()
									.getContentResolver()
									.notifyChange(
											Uri.withAppendedPath(
													ContactsProvider.IMAGE_URI,
													safeId), null);
						}
					}

					@Override
					public void onComplete() {
						// The completed state is sent only when no parse or batch failure was
						// flagged; an error path ends in onError instead, since an observable ends
						// with either onError or onComplete.
						if (!failed) {
							broadcastSyncCompleted(safeId);
						}
					}
				});
	}

}
