/*
 * Turns a broadcast with artist, album and track extras into a presence note of the form "track -
 * album by artist". It logs the note with the intent action and passes an update intent,
 * restricted to this app's package, to the presence manager.
 */
package com.evrizo.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import logging.Logger2;

public class MusicToNote extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent)
    {
        // Ignores a broadcast with no extras. Missing keys appear as "null" in the text.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String artist = extras.getString("artist");
        String album = extras.getString("album");
        String track = extras.getString("track");
        // For example, track "A", album "B" and artist "C" give "A - B by C".
        Logger2.log("NowPlaying",track + " - " + album + " by " + artist + " :" + intent.getAction());

        Intent updateStatusIntent = new Intent(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
        updateStatusIntent.putExtra("set_note", track + " - " + album + " by " + artist);
        updateStatusIntent.putExtra("from", "MusicToNote");
        updateStatusIntent.setPackage(context.getPackageName());
        PersonalPresenceManager.getInstance().updatePresence(updateStatusIntent);
    }

}
