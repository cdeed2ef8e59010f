/*
 * Compound view that runs a voice-recording UI as a small state machine over RecorderState. Clicks
 * arrive in onClick. The start button asks the listener's checkPermission, which is expected to
 * call startRecording back, while the other buttons change state, swap the recording and stop
 * layouts, and forward to the listener. A single TimerHandler ticks each second, counting
 * recTimeText up while recording and replayTimeText down while playing. The seconds live as
 * Integer tags on those two text views: the recording tag is positive and the replay tag holds
 * negative remaining seconds. Child views are looked up in onFinishInflate, so the inflated layout
 * must supply those ids.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.sdk.R;

public class AudioRecorderPanel extends FrameLayout implements View.OnClickListener {
    private ImageButton startButton;
    private ImageButton stopRecButton;
    private ImageButton playRecButton;
    private ImageButton deleteRecButton;
    private ImageButton pauseRecButton;
    private TextView recTimeText;
    private TextView replayTimeText;
    private FrameLayout recordingLayout;
    private FrameLayout stopLayout;
    private ProgressBar progressBar;

    /**
     * Null until startRecording or initRecState runs, so getRecordState can return null and none
     * of the predicates match.
     */
    private RecorderState state;

    public enum RecorderState {
        REC_NONE,           //before start recording
        REC_IN_PROGRESS,    //recording
        REC_PAUSE,          //recording paused
        REC_DONE,           //stop recording
        REC_PLAYING         //playing
    }

    /**
     * checkPermission gates starting, and a false result from onStartRecord aborts the start.
     */
    public interface OnAudioRecordEventListener {
        public void checkPermission( View view);
        boolean onStartRecord(View view);

        void onStopRecord(View view);

        void onPauseRecord(View view);

        void onResumeRecord(View view);

        void onPlayRecord(View view);

        void onDeleteRecord(View view);
    }

    private OnAudioRecordEventListener listener;

    private TimerHandler timerHandler = new TimerHandler();

    private boolean isPaused() {
        return state == RecorderState.REC_PAUSE;
    }

    private boolean isRecording() {
        return state == RecorderState.REC_IN_PROGRESS;
    }

    private boolean isPlaying() {
        return state == RecorderState.REC_PLAYING;
    }

    public AudioRecorderPanel(Context context) {
         super(context);
     }

     public AudioRecorderPanel(Context context, AttributeSet attrs) {
         super(context, attrs);
     }

     public AudioRecorderPanel(Context context, AttributeSet attrs, int defStyleAttr) {
         super(context, attrs, defStyleAttr);
     }

    public void setOnEventListener(OnAudioRecordEventListener listener) {
         this.listener = listener;
    }

    /**
     * Both sub-layouts start hidden. The pause, stop, play and delete buttons and the two time
     * labels are resolved only when their enclosing layout exists.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        startButton = findViewById(R.id.btn_start_rec);
        startButton.setOnClickListener(this);
        recordingLayout = findViewById(R.id.fl_rec_recording);
        if (recordingLayout != null) {
            recordingLayout.setVisibility(View.GONE);
            pauseRecButton = recordingLayout.findViewById(R.id.btn_pause_rec);
            progressBar = recordingLayout.findViewById(R.id.record_progressbar);
            pauseRecButton.setOnClickListener(this);
            stopRecButton = recordingLayout.findViewById(R.id.btn_stop_rec);
            stopRecButton.setOnClickListener(this);
            recTimeText = recordingLayout.findViewById(R.id.tv_rec_time);
        }

        stopLayout = findViewById(R.id.fl_rec_stop);
        if (stopLayout != null) {
            stopLayout.setVisibility(View.GONE);
            playRecButton = stopLayout.findViewById(R.id.btn_play_rec);
            playRecButton.setOnClickListener(this);
            deleteRecButton = stopLayout.findViewById(R.id.btn_delete_rec);
            deleteRecButton.setOnClickListener(this);
            replayTimeText = stopLayout.findViewById(R.id.tv_replay_time);
        }
    }

    public RecorderState getRecordState() {
        return state;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_start_rec) {
            if(listener != null){

                listener.checkPermission(v);

            }
        } else if (id == R.id.btn_pause_rec) {
            togglePause(v);
        } else if (id == R.id.btn_stop_rec) {
            stopRecord(v);
        } else if (id == R.id.btn_play_rec) {
            playRecord(v);
        } else if (id == R.id.btn_delete_rec) {
            deleteRecord(v);
        }
    }

    /**
     * A false result from the listener shows a toast and leaves state and views unchanged. With no
     * listener, the recording UI starts anyway. Pending ticks are removed so only one tick chain
     * runs, and the first tick, one second later, shows 00:01.
     */
    public void startRecording(View view) {
        if( listener != null){

            boolean result = listener.onStartRecord(view );

            if(!result){

                Toast.makeText( getContext(), R.string.Unable_to_access_microphone, Toast.LENGTH_LONG).show();
                return;
            }


        }

        if (recordingLayout != null) {
            recordingLayout.setVisibility(View.VISIBLE);
        }

        startButton.setVisibility(View.GONE);
        recTimeText.setTag(new Integer(0));
        recTimeText.setText("00:00");
        timerHandler.removeMessages(0);
        timerHandler.scheduleTick(1000);

        state = RecorderState.REC_IN_PROGRESS;
    }

    /**
     * In any state other than recording or paused, nothing happens. Pausing lets the next tick
     * hide the progress bar and end the chain. Resuming restarts ticking, and the count continues
     * from the stored tag.
     */
    private void togglePause(View view) {

        if (isRecording()) {// pause recording
            state = RecorderState.REC_PAUSE;

            if( listener != null){

                listener.onPauseRecord(view);
            }
        } else if (isPaused()) {// resume recording
            state = RecorderState.REC_IN_PROGRESS;

            timerHandler.removeMessages(0);
            timerHandler.scheduleTick(1000);

            if( listener != null){

                listener.onResumeRecord(view);
            }
        }
    }

    /**
     * The state becomes REC_DONE before the listener runs, so the pending tick finds no matching
     * branch and the chain ends.
     */
    private void stopRecord(View view) {
        showDoneState();

        if( listener != null){

            listener.onStopRecord(view);

        }
    }

    private void showDoneState() {
        state = RecorderState.REC_DONE;
        replayTimeText.setText(recTimeText.getText());
        if (stopLayout != null) {
            stopLayout.setVisibility(View.VISIBLE);
        }
        if (recordingLayout != null) {
            recordingLayout.setVisibility(View.GONE);
        }

        startButton.setVisibility(View.GONE);

    }

    /**
     * The replay tag is set to the negated recorded seconds, and a tick is scheduled with no delay
     * so the full length shows at once. For example, a recording of 65 seconds gives tag -65, and
     * the display starts at "-01:05".
     */
    private void playRecord(View view) {
        if (isPlaying()) {
            return; //during previous play
        }
        state = RecorderState.REC_PLAYING;
        Integer time = (Integer) recTimeText.getTag();
        if (time == null) {
            time = new Integer(0);
        }
        int playTime = -time.intValue();
        replayTimeText.setTag(new Integer(playTime));
        timerHandler.removeMessages(0);
        timerHandler.scheduleTick(0);

        if( listener != null){

            listener.onPlayRecord(view);

        }
    }

    /**
     * Ignored while playing. The state is left as is, and the next startRecording sets
     * REC_IN_PROGRESS.
     */
    private void deleteRecord( View view) {
        if (isPlaying()) {
            return; //stop previous playing first
        }
        if (stopLayout != null) {
            stopLayout.setVisibility(View.GONE);
        }

        if (recordingLayout != null) {
            recordingLayout.setVisibility(View.GONE);
        }

        startButton.setVisibility(View.VISIBLE);

        if( listener != null){

            listener.onDeleteRecord(view);

        }
    }

    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The tag is incremented and shown as mm:ss. For example, 125 shows as 02:05.
            if (state == RecorderState.REC_IN_PROGRESS) {
                progressBar.setVisibility(VISIBLE);
                Integer time = (Integer) recTimeText.getTag();
                if (time == null) {
                    time = new Integer(0);
                }
                time = time.intValue() + 1;
                int minutes = time.intValue() / 60;
                int seconds = time.intValue() - minutes * 60;
                recTimeText.setText(String.format("%1$02d:%2$02d", minutes, seconds));
                recTimeText.setTag(time);
                sendMessageDelayed(obtainMessage(0), 1000);
            } else if (state == RecorderState.REC_PLAYING) {
                Integer time = (Integer) replayTimeText.getTag();
                time = -time.intValue();
                int minutes = time.intValue() / 60;
                int seconds = time.intValue() - minutes * 60;
                replayTimeText.setText(String.format("-%1$02d:%2$02d", minutes, seconds));
                time = time.intValue() - 1;
                if (time.intValue() <= 0) {
                    time = 0;
                    state = RecorderState.REC_DONE;
                }
                replayTimeText.setTag(new Integer(-time.intValue()));
                sendMessageDelayed(obtainMessage(0), 1000);
            } else if (state == RecorderState.REC_PAUSE){
                progressBar.setVisibility(INVISIBLE);
            }
        }

        /**
         * Uses what 0 so that removeMessages(0) in callers cancels it.
         */
        public void scheduleTick(int delay){
            Message msg = new Message();
            msg.what = 0;
            sendMessageDelayed(msg, delay);
        }
    };

    /**
     * Ends a running countdown, since the next tick sees REC_DONE. A null time restores the
     * recorded length text.
     */
    public void setPlayDone(String time) {
        state = RecorderState.REC_DONE;
        if (time == null) {
            replayTimeText.setText(recTimeText.getText());
        } else {
            replayTimeText.setText(time);
        }
    }

    /**
     * Only REC_DONE is handled, and other states are ignored. For example, 65 seconds gives
     * "01:05". The positive replay tag is rebuilt from the recording tag by playRecord before it
     * is used.
     */
    public void initRecState(RecorderState state, int timeInSec) {
        int minutes = timeInSec / 60;
        String time = String.format("%1$02d:%2$02d", minutes, timeInSec - minutes * 60);
        if (state == RecorderState.REC_DONE) {
            showDoneState();
            recTimeText.setText(time);
            recTimeText.setTag(new Integer(timeInSec));
            replayTimeText.setText(time);
            replayTimeText.setTag(new Integer(timeInSec));
        }
    }
}
