package com.belrazo.core.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.io.IOException;

/**
 * The one audio player of the app (voice comments and recordings). While a file plays, the listener
 * gets the duration and position in milliseconds about five times a second, then the end.
 */
public class MediaPlayerHelper {
    private static final String TAG = "MediaPlayerHelper";
    private static final long POSITION_INTERVAL_MS = 200;
    private static MediaPlayerHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private OnAudioPlayListener listener;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (listener != null) {
                    listener.onPlayPositionChanged(player.getDuration(), player.getCurrentPosition());
                }
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public interface OnAudioPlayListener {
        void onPlayPositionChanged(float duration, float position);

        void onPlayCompleted();

        /** Another listener took the player over; this one shows itself as not playing. */
        void showNormal();
    }

    private MediaPlayerHelper() {
    }

    public static synchronized MediaPlayerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerHelper();
        }
        return instance;
    }

    public void setOnAudioPlayListener(OnAudioPlayListener listener) {
        if (this.listener != null && this.listener != listener) {
            this.listener.showNormal();
        }
        this.listener = listener;
    }

    /**
     * Stops what plays and starts the file; a file that can't be played ends at once.
     */
    public void playAudio(String path) {
        reset();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            handler.post(positionTicker);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "playAudio(), path={}", path, e);
            finish();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Stops playing, without telling the listener; the player is kept until reset.
     */
    public void stop() {
        handler.removeCallbacks(positionTicker);
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * Stops and releases the player; the listener is kept and not told.
     */
    public void reset() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * As reset, and drops the listener.
     */
    public void cleanUp() {
        reset();
        listener = null;
    }

    private void finish() {
        reset();
        if (listener != null) {
            listener.onPlayCompleted();
        }
    }
}
