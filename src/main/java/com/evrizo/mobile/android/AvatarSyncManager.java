/*
 * Keeps contact avatar images in the contacts provider in step with the server. loadAvatar fetches
 * a bitmap on an IO thread and hands it, on the main thread, to saveAvatar. saveAvatar stores a
 * thumbnail and a full JPEG and schedules a re-sync 48 hours later. A failure goes to
 * onImageLoadFailed, which writes an image row without data and marks the contact for re-sync
 * after one hour. The loaders table, keyed by the space-encoded id, blocks duplicate fetches until
 * a result arrives. Each stage sends an IMAGE_SYNC_STATE broadcast, and receivers tell the stages
 * apart by the state extra.
 */
package com.evrizo.mobile.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.contacts.ContactApi;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class AvatarSyncManager {
	private static AvatarSyncManager instance;
	/**
	 * Bound to the main looper, so every refresh posted by scheduleRefresh runs on the main
	 * thread.
	 */
	private Handler mainHandler;
	
	// The avatar loads in flight, by contact id.
	Hashtable<String, Disposable> loaders = new Hashtable<>();

	private AvatarSyncManager() {
		mainHandler = new Handler(Looper.getMainLooper());
		// The constructor queries the content resolver, so the first getInstance call must come
		// after EvrizoApplication.onCreate has set the instance.
		checkStaleImages();
	}
	
	/**
	 * An empty id or reason leaves that extra out, so the failure sent by onImageLoadFailed, which
	 * passes an empty reason, carries no reason at all; a non-empty reason goes under the key
	 * "reson", and receivers must read it with that exact spelling.
	 */
	private void broadcastSyncFailure(String userId, String reason) {
		Intent i = new Intent("IMAGE_SYNC_STATE");
		i.putExtra("state", 258);
		if(!TextUtils.isEmpty(userId))i.putExtra("QUERY", userId);
		if(!TextUtils.isEmpty(reason))i.putExtra("reson", reason);

		EvrizoApplication.getInstance().sendBroadcast(i);

	}
	
	private void broadcastSyncing(String userId) {
		Intent i = new Intent("IMAGE_SYNC_STATE");
		i.putExtra("state", 256);
		if(!TextUtils.isEmpty(userId))i.putExtra("QUERY", userId);
		
		EvrizoApplication.getInstance().sendBroadcast(i);
	}
	
	private void broadcastSynced(String userId) {
		Intent i = new Intent("IMAGE_SYNC_STATE");
		i.putExtra("state", 257);
		if(!TextUtils.isEmpty(userId))i.putExtra("QUERY", userId);
		
		EvrizoApplication.getInstance().sendBroadcast(i);
		
		// Besides announcing success, this schedules the next re-sync: 2*24*60*60*1000 =
		// 172,800,000 ms, which is 48 hours.
		scheduleRefresh(userId, 2 * 24 * 60 * 60 * 1000);
		
	}
	
	public static AvatarSyncManager getInstance() {
		if (instance == null) {
			instance = new AvatarSyncManager();			
		}
		return instance;
	}
	/**
	 * Checks the date the avatars were synced. If it has been more than 48 hours - marks them for re-sync.
	 */
	private void checkStaleImages() {
		
		// Rows whose imgSync already holds UPDATING are left out, because they are already marked
		// for reload.
		String[] projection = new String[]{"id", "imgver", "imgSync"};
		String selection = "imgSync != ?";
		String[] selectionArgs = new String[]{ContactsProvider.SyncState.UPDATING.name()};
		Cursor c = EvrizoApplication.getInstance().getContentResolver().query(ContactsProvider.RAW_CONTACTS_URI, projection, selection, selectionArgs, null);
		
		c.moveToFirst();
		while(!c.isAfterLast()) {
			try {
				long syncedAt = c.getLong(c.getColumnIndex("imgSync"));
				// Example: a sync 10 hours ago is still fresh, so a refresh is scheduled for the
				// 38 hours that remain; a sync 50 hours ago fails the test and is marked UPDATING
				// at once.
				if(syncedAt + 2*24*60*60*1000 > System.currentTimeMillis()) {
					//synced less than 48h ago
					final String id = c.getString(c.getColumnIndex("id"));
					scheduleRefresh(id, syncedAt + 2*24*60*60*1000 - System.currentTimeMillis());
				} else {
					
					ContentValues cv = new ContentValues();
					cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
	
					EvrizoApplication.getInstance().getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, c.getString(c.getColumnIndex("id"))), cv, null, null);				
				}
			} catch (NumberFormatException nfe) {
				// A value that can't be read as a number is handled like an expired sync.
				ContentValues cv = new ContentValues();
				cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());

				EvrizoApplication.getInstance().getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, c.getString(c.getColumnIndex("id"))), cv, null, null);				
			}
			c.moveToNext();
		}
		c.close();
	}
	
	public void onImageLoadFailed(String query, Throwable e) {
		// Removing the loader first lets a later loadAvatar for this id start a new fetch.
		loaders.remove(query);
		ContentValues cv = new ContentValues();
		cv.put("cid", query);
		cv.put("type", "avatar");
		
		// The row gets only cid and type, with no thumb or data; the insert runs only when the
		// update reports that no row changed.
		if(EvrizoApplication.getInstance().getContentResolver().update(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, query), cv, null, null) <= 0) {
			//in case there is no row
			EvrizoApplication.getInstance().getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, query), cv);
		}

		// One hour (1000*60*60 = 3,600,000 ms) before the avatar is marked for re-sync, far
		// shorter than the 48 hours that follow a success.
		scheduleRefresh(query, 1000 * 60 * 60);
		broadcastSyncFailure(query, "");
	}
	
	/**
	 * Runs on the main thread from loadAvatar's observer; query is the id that has already been
	 * space-encoded.
	 */
	public void saveAvatar(Bitmap b, String query) {
		
		ContentValues cv = new ContentValues();
		cv.put("cid", query);
		try {
			// If scaling or compressing throws, the load is handled as failed.
			Bitmap thumbnail = Bitmap.createScaledBitmap(b, EvrizoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.contact_thumbnail),  EvrizoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.contact_thumbnail_height), false);
			
			ByteArrayOutputStream thumbOs = new ByteArrayOutputStream(); 
			// Both images are stored as JPEG at quality 100; the thumbnail size comes from the two
			// dimension resources and is scaled without filtering.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbOs);
			cv.put("thumb", thumbOs.toByteArray());
			
			ByteArrayOutputStream fullOs = new ByteArrayOutputStream(); 
			b.compress(Bitmap.CompressFormat.JPEG, 100, fullOs);
			cv.put("data", fullOs.toByteArray());
			cv.put("type", "avatar");
		} catch (Exception e) {
			onImageLoadFailed(query, e);
			return;
		}
		
		if(EvrizoApplication.getInstance().getContentResolver().update(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, query), cv, null, null) <= 0) {
			//in case there is no row
			EvrizoApplication.getInstance().getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, query), cv);
		}
		
		// notifyChange lets observers of this image URI reload the new picture.
		EvrizoApplication.getInstance().getContentResolver().notifyChange(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, query), null);

		// The loader entry is cleared only after the row is written, so a loadAvatar that arrives
		// in between is still ignored.
		loaders.remove(query);
		
		broadcastSynced(query);

	}
	
	public void loadAvatar(final String query, String version) {
		// Example: "jo doe" becomes "jo%20doe"; this encoded form is the key for loaders, for the
		// broadcasts and for every later URI.
		final String safeId = query.replace(" ", "%20");
		if(version == null) {
			broadcastSyncFailure(safeId, "no image version");
			return;
		}
		
		// Returns silently, with no syncing broadcast, while a fetch for this id is still pending.
		if(loaders.containsKey(safeId)) {
			return;
		}

		ContactApi.getInstance(EvrizoApplication.getInstance()).fetchPhoto(safeId, version)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Bitmap>() {
			@Override
			public void onError(Throwable e) {
				onImageLoadFailed(safeId, e);				
			}

			@Override
			public void onSubscribe(Disposable d) {
				// RxJava calls onSubscribe during subscribe(), so the entry exists before
				// loadAvatar returns and a second call made right after is ignored.
				loaders.put(safeId, d);
			}

			@Override
			public void onComplete() { }

			@Override
			public void onNext(Bitmap b) {
				// Delivered on the main thread because of observeOn.
				saveAvatar(b, safeId);
			}});
		
		broadcastSyncing(safeId);
	}		
		
	/**
	 * After delay, marks the contact's avatar for re-sync; the next image query then loads it again.
	 */
	private void scheduleRefresh(final String userId, long delay) {
		// Each call posts its own runnable; pending ones for the same id are not removed, so all
		// of them run.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ContentValues cv = new ContentValues();
				cv.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
				EvrizoApplication.getInstance().getContentResolver().update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, userId), cv, null, null);
				EvrizoApplication.getInstance().getContentResolver().notifyChange(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, userId), null);
			}
		}, delay);
	}
}
