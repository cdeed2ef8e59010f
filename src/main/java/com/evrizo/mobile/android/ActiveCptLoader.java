/*
 * Queries the localCpt column of every row with active=1 behind ContactsProvider.IMSESSIONS_URI on
 * a newly started thread, then passes the collected list to the callback. The callback runs on
 * that worker thread, not the main thread.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.database.Cursor;

import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.ArrayList;

public class ActiveCptLoader {

    public static void loadActiveCpts(final Context context, final ActiveCptCallback callbacks) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                ArrayList<String> activeCpts = new ArrayList<>();

                Cursor cursor = context.getContentResolver()
                        .query(ContactsProvider.IMSESSIONS_URI, new String[]{"localCpt"}, "active=1", null, null);

                // When the query returns no rows the loop is skipped, so onLoaded receives an
                // empty list, never null.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    activeCpts.add(cursor.getString(cursor.getColumnIndex("localCpt")));

                    while (cursor.moveToNext()) {
                        activeCpts.add(cursor.getString(cursor.getColumnIndex("localCpt")));
                    }
                }

                cursor.close();

                callbacks.onLoaded(activeCpts);

            }

        };
        new Thread(task).start();

    }

    /**
     * onLoaded is called from the worker thread started in loadActiveCpts.
     */
    interface ActiveCptCallback {
        void onLoaded(ArrayList<String> activeCpts);
    }

}
