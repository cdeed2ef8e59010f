/*
 * Plays one remote audio stream at a time through a single reused MediaPlayer and keeps a media
 * bar in step with it. The bar holds a play button, a discrete seek bar, elapsed and duration text
 * and a loading spinner. startStream resets the player, binds the bar's views and prepares the URI
 * asynchronously. onPrepared then takes audio focus, starts playback and sizes the seek bar, and a
 * 50 ms timer task copies the playback position onto the bar on the UI thread. Focus and the audio
 * mode are taken together in requestAudioFocus and given back together in releaseAudioFocus. Route
 * changes from the engine's audio controller update the route icon and the adapter row at
 * selectedPosition, and release must be the last call.
 */
package com.evrizo.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrizo.engine.sdk.AudioController;
import com.evrizo.engine.sdk.audiohandling.AppRTCAudioManager;
import com.evrizo.engine.sdk.audiohandling.AudioManagerEvents;

import logging.Logger2;
import app.rooms.CallHistoryAdapter;
import app.ui.UiUtils;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Listens to both the platform SeekBar and DiscreteSeekBar; both onProgressChanged methods seek
 * the player in the same way, so either widget can drive playback.
 */
public class AudioPlayerManager
        implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, DiscreteSeekBar.OnProgressChangeListener, MediaPlayer.OnErrorListener {

    /**
     * Created once in the constructor and reused for every stream via reset, so all callbacks and
     * the timer task refer to the same instance.
     */
    private final MediaPlayer mediaPlayer;
    /**
     * Replaced on each startStream and cast to Activity by ProgressTask, so it must be an Activity
     * while the timer runs; release sets it to null.
     */
    private Context context;
    private Uri uri;
    private ImageView playButton;
    private DiscreteSeekBar seekBar;
    private ProgressTask progressTask;
    private TextView elapsedTimeView;
    private TextView durationView;
    private Timer timer;
    private AudioManager audioManager;
    /**
     * Set only after a granted request; cleared on focus loss or on a granted abandon.
     */
    private boolean hasAudioFocus = false;
    /**
     * An empty string means no current stream; it is cleared on error and when an active track is
     * stopped.
     */
    private String currentStreamId = "";
    /**
     * False from startStream until onPrepared, and again after an error; resumePlayback does
     * nothing while it is false.
     */
    private boolean prepared = false;
    private View mediaBar;
    /**
     * Both icon ids are replaced with the caller's icons on every startStream.
     */
    private int playIconRes = R.drawable.ic_content_play;
    private int pauseIconRes = R.drawable.ic_content_pause;
    private CallHistoryAdapter adapter;
    private ImageView audioRouteButton;
    private boolean audioRouteInitialized = false;
    /**
     * Holds the mode that was in force before the switch to MODE_IN_COMMUNICATION; MODE_INVALID
     * means there is nothing to restore.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * -1 means no row is selected; release uses it to decide whether to stop the player first.
     */
    private int selectedPosition = -1;
    /**
     * True once a track is prepared or the user presses play; stopMediaPlayer forgets the row and
     * stream id only while it is true.
     */
    private boolean isTrackActive = false;
    /**
     * Refreshes the route icon and asks the adapter to redraw the selected row, so the row shows
     * the new output device.
     */
    private AudioManagerEvents audioManagerEventsListener = new AudioManagerEvents() {
        @Override
        public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
            // Nothing is updated until a route button has been bound, or once release has cleared
            // the context.
            if (audioRouteButton != null) {
                if (context != null) {
                    Logger2.debug("onAudioDeviceChanged", "onAudioDeviceChanged***: " + availableAudioDevices.toString());
                    Logger2.debug("onAudioDeviceChanged", "onAudioDeviceChanged****: Current Selected " + selectedAudioDevice.name());
                    Logger2.debug("**route" ,"onAudioDeviceChanged : audioRouteButton " + audioRouteButton.hashCode());
                    audioRouteButton.setImageDrawable(getAudioRouteDrawable());
                    if (adapter != null) {
                        adapter.notifyItemChanged(selectedPosition);
                    }
                }
            }
        }
    };

    /**
     * The voice call stream type is set before any data source is given, so every stream set later
     * plays on that stream. The listener registered here is registered again by startStream and
     * onItemViewClick, and removed in release.
     */
    public AudioPlayerManager(Context context) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        this.context = context;
        EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().registerAudioManagerEventsListener(audioManagerEventsListener);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Read by ProgressTask, which reveals the seek bar only after buffering passes 80 percent.
        bufferPercent = percent;
    }

    /**
     * Reset to 0 by startStream for each new stream.
     */
    private int bufferPercent = 0;

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of playback runs the same teardown as a user stop: it rewinds the track,
        // releases focus and hides the bar.
        stopMediaPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, and the media bar is not hidden on error. The stream is forgotten, so the
        // next tap on it starts it anew.
        prepared = false;
        uri = null;
        currentStreamId = "";
        // The timer is stopped so its ticks do not query a player that is in the error state.
        stopProgressTimer();
        if (mediaBar != null) {
            mediaBar.findViewById(R.id.loading_progress).setVisibility(View.GONE);
        }
        if (playButton != null) {
            playButton.setImageResource(playIconRes);
        }
        // Also restores any audio mode that was saved when focus was taken.
        releaseAudioFocus();
        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {

    }

    /**
     * Runs on the Timer's background thread and posts its work to the UI thread, because the views
     * may only be changed there.
     */
    private class ProgressTask extends TimerTask {

        @Override
        public void run() {
            // Once release has set the context to null, a tick that is still pending does nothing.
            if (context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (seekBar != null) {
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    // The seek bar stays hidden behind the spinner until the track
                                    // is playing and buffering is above 80; at 80 the spinner
                                    // stays, at 81 the bar appears.
                                    if (bufferPercent > 80) {
                                        seekBar.setVisibility(View.VISIBLE);
                                        mediaBar.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                                    }
                                }
                                // The position is copied even while paused, in milliseconds, which
                                // matches the seek bar max set from getDuration.
                                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                                elapsedTimeView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Any running timer is stopped first, so restarting never stacks two tasks; delay 0 and period
     * 50 ms give about 20 updates a second.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        timer = new Timer();
        progressTask = new ProgressTask();
        timer.schedule(progressTask, 0, 50);
    }

    /**
     * Nulling both fields lets startProgressTimer create fresh ones, since a cancelled Timer
     * cannot be scheduled again.
     */
    private void stopProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void releaseAudioFocus() {
        if (audioManager != null) {
            // The flag is cleared only when the abandon is granted; the mode is restored whether
            // or not it was.
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = false;
            }
            if (savedAudioMode != AudioManager.MODE_INVALID) {
                audioManager.setMode(savedAudioMode);
                savedAudioMode = AudioManager.MODE_INVALID;
            }
        }

    }


    /**
     * Keeps minutes within the hour and seconds within the minute, so hours are dropped: 65,000 ms
     * gives "01:05", and 3,725,000 ms (1 h 2 min 5 s) gives "02:05".
     */
    private String formatTime(int millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Needs audioManager, which startStream sets. If focus is already held it returns true without
     * asking again. On a grant it switches to MODE_IN_COMMUNICATION and saves the old mode; if
     * that mode was already set, nothing is saved and release leaves the mode as it is.
     */
    private boolean requestAudioFocus() {
        if (!hasAudioFocus) {
            if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return false;
            }
            int currentAudioMode = audioManager.getMode();
            if (currentAudioMode != AudioManager.MODE_IN_COMMUNICATION) {
                savedAudioMode = currentAudioMode;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            hasAudioFocus = true;
        }
        return hasAudioFocus;
    }

    public void initAudioRoute() {
        AudioController audioController = EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        audioController.initAudioRoute();
    }

    /**
     * Returns false with no state changed when there is no network, and false when setting the
     * source or starting preparation throws. True means preparation has begun and onPrepared or
     * onError will follow. _mediaBar must contain the seekbar, elapsed_time, duration and
     * loading_progress views, and _audioRouteButton must be non-null because its hashCode is
     * logged.
     */
    public boolean startStream(Uri uri, String streamId, ImageView _playButton, View _mediaBar, Context ctx, int _playIconRes, int _pauseIconRes, ImageView _audioRouteButton) {
        if (!DateFormatter.isNetworkAvailable(ctx)) {
            return false;
        }
        context = ctx;
        // Kept for requestAudioFocus and releaseAudioFocus.
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        AudioController audioController = EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        audioController.startRtcAudioManager();
        EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().registerAudioManagerEventsListener(audioManagerEventsListener);
        if (!audioRouteInitialized) {
            initAudioRoute();
        }

        isTrackActive = false;
        Logger2.debug("expand", "///////Going to set to false   startNewStream");
        // reset returns the player to idle, which ends any earlier stream and allows setDataSource
        // to be called again.
        mediaPlayer.reset();

        // The previous bar's listener is removed and its play icon restored before the new views
        // are bound, so the old row stops seeking this player; playButton still refers to the old
        // bar here.
        if (seekBar != null) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            seekBar.setOnProgressChangeListener(null);
            playButton.setImageResource(playIconRes);
        }

        // Cleared so the new stream's spinner stays up until that stream's own buffering passes 80
        // percent.
        bufferPercent = 0;
        playIconRes = _playIconRes;
        pauseIconRes = _pauseIconRes;

        if (elapsedTimeView != null) elapsedTimeView.setText("00:00");
        //init
        mediaBar = _mediaBar;

        seekBar = _mediaBar.findViewById(R.id.seekbar);
        // On a light action bar the seek bar is recoloured with the primary text colour and a
        // white ripple so it can be seen.
        if (!UiUtils.isDarkColor(ctx.getResources().getColor(R.color.actionbar_color))) {
            if (seekBar != null) {
                int textColor = ctx.getResources().getColor(R.color.text_color_evrizo_primary);
                int rippleColor = ctx.getResources().getColor(R.color.white);
                seekBar.setTrackColor(textColor);
                seekBar.setRippleColor(textColor);
                seekBar.setThumbColor(textColor, rippleColor);
                seekBar.setScrubberColor(textColor);
            }
        }
        elapsedTimeView = mediaBar.findViewById(R.id.elapsed_time);
        durationView = mediaBar.findViewById(R.id.duration);
        elapsedTimeView.setText("00:00");
        durationView.setText("00:00");

        // The seek bar stays hidden behind the spinner until ProgressTask sees buffering above 80
        // percent.
        seekBar.setVisibility(View.GONE);
        Logger2.debug("expand", "Going to visible loading media bar to selected value" + selectedPosition);
        mediaBar.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        Logger2.debug("expand", "****Old id is " + currentStreamId + "****** new id is " + streamId);
        prepared = false;
        this.uri = uri;
        currentStreamId = streamId;
        playButton = _playButton;
        audioRouteButton = _audioRouteButton;
        Logger2.debug("**route" ,"startNewStream : audioRouteButton " + audioRouteButton.hashCode());
        seekBar.setEnabled(true);
        // Shows the thumb's value, which is in milliseconds, as mm:ss.
        seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public String transformToString(int value) {
                return formatTime(value);
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }
        });

        seekBar.setOnProgressChangeListener(this);
        try {
            mediaPlayer.setDataSource(this.uri.toString());
            // prepareAsync returns at once; onPrepared or onError continues the work later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger2.error("AudioPlayerManager", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Rewinds rather than stopping, so prepared stays true and the same stream can play again
     * without being prepared anew. It also lets the screen turn off and hides the media bar.
     */
    public void stopMediaPlayer() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.seekTo(0);

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(formatTime(0));
        }

        Logger2.debug("expand", "Going to Stop Media");
        stopProgressTimer();
        if (playButton != null) {
            playButton.setImageResource(playIconRes);
        }
        releaseAudioFocus();
        if (context instanceof Activity)
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only an active track gives up its row and stream id; otherwise both are kept.
        if (isTrackActive) {
            selectedPosition = -1;
            currentStreamId = "";
            isTrackActive = false;
            Logger2.debug("expand", "///////Going to set to false  stopMediaPlayer");
        }

        if (mediaBar != null) {
            mediaBar.setVisibility(View.GONE);
        }


    }

    /**
     * The timer starts and isTrackActive is set even if resumePlayback starts nothing, for example
     * before onPrepared or when focus is refused.
     */
    public void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            stopProgressTimer();
            pausePlayback();
        } else {
            isTrackActive = true;
            startProgressTimer();
            resumePlayback();
        }
    }

    /**
     * Rebinds the player to a new set of bar views and fills them from the player's current state.
     * If the player throws IllegalStateException, duration and position fall back to 0.
     */
    public void updateMediaBar(ImageView _playButton, View _mediaBar, ImageView _audioRouteButton) {
        playButton = _playButton;
        audioRouteButton = _audioRouteButton;
        Logger2.debug("**route" ,"updateMediaBar : audioRouteButton " + audioRouteButton.hashCode());
        mediaBar = _mediaBar;
        seekBar = _mediaBar.findViewById(R.id.seekbar);
        elapsedTimeView = _mediaBar.findViewById(R.id.elapsed_time);
        durationView = _mediaBar.findViewById(R.id.duration);
        seekBar.setEnabled(true);
        seekBar.setMin(0);
        Logger2.debug("expand", "Going to set old value of media bar to selected value" + selectedPosition);

        int duration = 0;
        int currentPosition = 0;
        try {
            duration = mediaPlayer.getDuration();
            currentPosition = mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        seekBar.setMax(duration);
        durationView.setText(formatTime(duration));
        elapsedTimeView.setText(formatTime(currentPosition));
        seekBar.setProgress(currentPosition);
        seekBar.setOnProgressChangeListener(this);
        seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public String transformToString(int value) {
                return formatTime(value);
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }
        });

    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        try {
            // The fromUser check keeps the progress set by ProgressTask from seeking the player
            // back to where it already is.
            if (mediaPlayer != null && fromUser) {
                mediaPlayer.seekTo(value);
                elapsedTimeView.setText(formatTime(value));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }

    /**
     * GAIN resumes playback and both loss cases pause it; pausePlayback also abandons focus and
     * restores the mode. Any other change, such as permission to duck, is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                resumePlayback();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                pausePlayback();
                hasAudioFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback
                hasAudioFocus = false;
                pausePlayback();
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The timer starts even when focus is refused; in that case the player stays prepared but
        // paused with the play icon, and a later resumePlayback can ask for focus again.
        startProgressTimer();
        if (requestAudioFocus()) {
            mp.start();
            playButton.setImageResource(pauseIconRes);
        }
        prepared = true;
        seekBar.setMin(0);
        seekBar.setProgress(0);

        // The seek bar range is the track length in milliseconds, matching the positions
        // ProgressTask writes.
        seekBar.setMax(mp.getDuration());
        durationView.setText(formatTime(mp.getDuration()));
        isTrackActive = true;
    }

    /**
     * The platform SeekBar counterpart of the discrete seek bar handler; it seeks the player the
     * same way.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mediaPlayer != null && fromUser) {
            // this is when actually seekbar has been seeked to a new position
            mediaPlayer.seekTo(progress);
            elapsedTimeView.setText(formatTime(progress));
        }
    }

    /**
     * Returns null when no stream is set or after an error has cleared it.
     */
    public String getUriString() {
        if (uri != null)
            return uri.toString();
        else
            return null;
    }

    /**
     * With no selected device it returns the loudspeaker icon. When Bluetooth is available it
     * returns the "more" icon for the selected device. Otherwise it returns the enabled-speaker
     * icon only for the speakerphone; for example, a wired headset without Bluetooth gets the
     * loudspeaker icon.
     */
    public Drawable getAudioRouteDrawable() {
        Drawable d = null;
        AudioController audioController = EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        Set<AppRTCAudioManager.AudioDevice> ads = audioController.getAvailableAudioDevices();
        AppRTCAudioManager.AudioDevice selectedAudioDevice = audioController.getSelectedAudioDevice();
        Logger2.debug("getSelectedAudioRouteDrawable", "getSelectedAudioRouteDrawable: " + selectedAudioDevice);
        if (selectedAudioDevice == null) {
            d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_loudspeaker_on);
            Logger2.debug("**route" ,"getSelectedAudioRouteDrawable : returned drawable NULL");
        } else if (ads.contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
            switch (selectedAudioDevice) {
                case BLUETOOTH:
                    d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_bluetoothmore);
                    Logger2.debug("**route" ,"getSelectedAudioRouteDrawable : returned drawable BlueTooth");
                    break;
                case EARPIECE:
                    d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_phonemore);
                    Logger2.debug("**route" ,"getSelectedAudioRouteDrawable : returned drawable EARPIECE");
                    break;
                case WIRED_HEADSET:
                    d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_headsetmore_small);
                    Logger2.debug("**route" ,"getSelectedAudioRouteDrawable : returned drawable WIRED_HEADSET");
                    break;
                case SPEAKER_PHONE:
                    d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_speakermore);
                    Logger2.debug("**route" ,"getSelectedAudioRouteDrawable : returned drawable SPEAKER_PHONE");
                    break;
                default:
                    d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_speakermore);
                    Logger2.debug("**route" ,"getSelectedAudioRouteDrawable : returned drawable DEFAULT");
            }
        } else {
            if (selectedAudioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
                d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_speaker_enabled);
            else
                d = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_loudspeaker_on);
        }
        return d;
    }

    /**
     * Returns false instead of throwing when the player is in a state that rejects isPlaying.
     */
    public boolean isPlaying() {
        if (mediaPlayer == null) return false;
        else {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                return false;
            }
        }
    }

    /**
     * Pauses without rewinding and marks the track inactive. It then rebinds the bar and route
     * button, starts the engine's audio manager and shows the current route icon.
     */
    public void onItemViewClick(View _mediaBar, ImageView _audioRouteButton) {
        stopProgressTimer();
        pausePlayback();

        isTrackActive = false;
        Logger2.debug("expand", "///////Going to set to false   itemViewOnClick");
        this.mediaBar = _mediaBar;
        audioRouteButton = _audioRouteButton;
        Logger2.debug("**route" ,"itemViewOnClick : audioRouteButton " + audioRouteButton.hashCode());
        AudioController audioController = EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        audioController.startRtcAudioManager();
        EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().registerAudioManagerEventsListener(audioManagerEventsListener);
        if (!audioRouteInitialized) {
            initAudioRoute();
        }
        if (audioRouteButton != null)
        audioRouteButton.setImageDrawable(getAudioRouteDrawable());
    }

    public void pausePlayback() {
        try {
            // The icon changes only if the player was playing; focus is released in every case,
            // which also restores the audio mode.
            if (mediaPlayer.isPlaying()) {
                playButton.setImageResource(playIconRes);
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        releaseAudioFocus();
    }

    public void resumePlayback() {
        // Does nothing before onPrepared; it uses focus already held or asks for it, and starts
        // only if focus is granted.
        if (prepared && (hasAudioFocus || requestAudioFocus())) {
            playButton.setImageResource(pauseIconRes);
            mediaPlayer.start();
        }
    }

    /**
     * Stops through stopMediaPlayer when a row is selected or the bar is visible, then frees the
     * player; after this call the MediaPlayer cannot be used.
     */
    public void release() {
        if (selectedPosition == -1) {
            if (mediaBar != null && mediaBar.getVisibility() == View.VISIBLE) {
                stopMediaPlayer();
            }
        } else {
            stopMediaPlayer();
        }
        releaseAudioFocus();
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        stopProgressTimer();
        mediaPlayer.release();
        context = null;
        audioManager = null;
        // Undoes the listener registrations made in the constructor, startStream and
        // onItemViewClick.
        EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().unRegisterAudioDevicesListener(audioManagerEventsListener);
    }

    public void setAdapter(CallHistoryAdapter _adapter) {
        adapter = _adapter;
    }

    public void setSelectedPosition(int value) {
        selectedPosition = value;
    }

    /**
     * Changes only what getUriString reports; nothing is loaded until startStream.
     */
    public void setUri(Uri _uri) {
        uri = _uri;
    }

    /**
     * Changes only what getStreamId reports; it does not switch the playing stream.
     */
    public void setStreamId(String _streamId) {
        currentStreamId = _streamId;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getStreamId() {
        return currentStreamId;
    }

    public View getMediaBar() {
        return mediaBar;
    }
}
