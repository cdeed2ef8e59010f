package com.evrizo.mobile.android;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.ImageView;

import logging.Logger2;

/**
 * Plays one history recording at a time (the rows of a number's details). The row's button shows
 * pause while its item plays and play again when it stops or ends; the screen stays on meanwhile.
 */
public class PlaybackManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "PlaybackManager";
    private static PlaybackManager instance;

    private MediaPlayer mediaPlayer;
    private Uri currentUri;
    private String currentItemId;
    private ImageView button;
    private Activity activity;
    private boolean playing;

    public static synchronized PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    /** True from play until stop, the end of the recording or an error. */
    public boolean isPlaying() {
        return playing;
    }

    public String getCurrentUri() {
        return currentUri != null ? currentUri.toString() : null;
    }

    public String getCurrentItemId() {
        return currentItemId;
    }

    /** A redrawn row of the playing item takes over the pause/play button. */
    public void attachButton(ImageView button) {
        this.button = button;
    }

    /** Stops what plays and streams uri, the recording of itemId. */
    public void play(Uri uri, String itemId, ImageView button, Activity activity) {
        stop();
        this.currentUri = uri;
        this.currentItemId = itemId;
        this.button = button;
        this.activity = activity;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(uri.toString());
            mediaPlayer.prepareAsync();
            playing = true;
            button.setImageResource(R.drawable.ic_content_pause);
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "cannot play " + uri + ": " + e.getMessage());
            stop();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
        currentUri = null;
        currentItemId = null;
        if (button != null) {
            button.setImageResource(R.drawable.ic_content_play);
            button = null;
        }
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger2.error(TAG, "playback error " + what + "/" + extra);
        if (mp == mediaPlayer) {
            stop();
        }
        return true;
    }
}
