package carddav;

import android.content.Context;

import app.contacts.LocalContactSyncAdapter;

/**
 * The sync adapter of the app's contacts account: it writes the contacts of the current sync mode
 * (favourites or all) into the phone's address book as LocalContactSyncAdapter does.
 */
public class CarddavSyncAdapter extends LocalContactSyncAdapter {

    public CarddavSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }
}
