/*
 * Abstract fragment base for editing a bubble annotation's text style and its attached voice
 * recording. Style callbacks from the text panel write into mBubbleTagData and then restyle
 * mEdtText. refreshUI pushes the whole model into both the edit text and the style panel, so
 * mBubbleTagData, mEdtText and mTextPanel must be set before it runs. Recording events from the
 * AudioRecorderPanel drive the shared AudioRecorder singleton and keep the current file in
 * mAudioFilePath, which playback, deletion and initAudioStatus read. Layout resizes are turned
 * into keyboard shown or hidden callbacks through a Handler, and a proximity sensor listener is
 * registered in onResume and removed in onPause.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.OutlinedEditText;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.chat.AudioRecorder;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class AbsVoiceEditFragment extends MXFragment implements AudioRecorderPanel.OnAudioRecordEventListener, MediaPlayerHelper.OnAudioPlayListener, ResizeLinearLayout.OnResizeListener, TextStyleSelectView.TextStyleListener, SimpleBarConfigurationFactory, SensorEventListener {
    private static final String TAG = AbsVoiceEditFragment.class.getSimpleName();
    protected BubbleTagData mBubbleTagData;
    protected OutlinedEditText mEdtText;
    protected AudioRecorderPanel mAudioRecPanel;
    protected TextStyleSelectView mTextPanel;
    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment and delivers keyboard callbacks there.
     */
    private KeyboardHandler handler = new KeyboardHandler();
    /**
     * Absolute path of the current recording, or null when there is none. onStartRecord sets it,
     * onDeleteRecord clears it, and onPlayRecord and initAudioStatus return early while it is
     * null.
     */
    protected String mAudioFilePath;

    private SensorManager sensorManager;

    protected abstract int getTitle();

    protected abstract void onKeyboardShown();

    protected abstract void onKeyBoardHidden();

    /**
     * The edit text gets font and outline colour only when they are non-null, but the panel always
     * gets the font colour, which may be null. Alignment goes through setTextAlign, so an unknown
     * value keeps the current gravity.
     */
    protected void refreshUI() {
        /* 设置字体大小  */
        updateTextSize();

        /* 设置文字颜色 */
        if (mBubbleTagData.mFontColor != null) {
            mEdtText.setFontColor(mBubbleTagData.mFontColor);
        }

        if (mBubbleTagData.mOutlineColor != null) {
            mEdtText.setOutlineColor(mBubbleTagData.mOutlineColor);
        }


        /*设置文字style*/
        mEdtText.setTypeface(mBubbleTagData.getTypeface());
        mEdtText.setStrokeWidth(mBubbleTagData.mStrokeWidth);

        setTextAlign(mBubbleTagData.mAlign);


        /* 更新 textStyle  */
        mTextPanel.setBold(mBubbleTagData.mIsFontBold);
        mTextPanel.setItalic(mBubbleTagData.mIsFontItalic);
        mTextPanel.setAlign(mBubbleTagData.mAlign);
        mTextPanel.setFontColor(mBubbleTagData.mFontColor);

        if (mBubbleTagData.mOutlineColor != null) {
            mTextPanel.setOutlineColor(mBubbleTagData.mOutlineColor);
        }

        mTextPanel.setFontName(mBubbleTagData.mFontName);


    }

    /**
     * The match ignores case. Any other value, including null, leaves the gravity unchanged.
     */
    private void setTextAlign(String align) {
        if ("center".equalsIgnoreCase(align)) {
            mEdtText.setGravity(Gravity.CENTER);
        } else if ("start".equalsIgnoreCase(align)) {
            mEdtText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if ("end".equalsIgnoreCase(align)) {
            mEdtText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

    }

    @Override
    public void onFontSizeBigger() {
        // Each step moves the model size by one unit before it is converted by updateTextSize.
        mBubbleTagData.mFontSize += 1f;
        updateTextSize();

    }

    @Override
    public void onFontSizeSmaller() {
        mBubbleTagData.mFontSize -= 1f;
        updateTextSize();
    }

    @Override
    public void onFontColor(int color) {
        mBubbleTagData.mFontColor = color;
        mEdtText.setFontColor(color);
    }

    @Override
    public void onOutlineColor(int color) {
        mBubbleTagData.mOutlineColor = color;
        mEdtText.setOutlineColor(color);

    }

    @Override
    public void onFont(String name) {
        mBubbleTagData.mFontName = name;

        mEdtText.setTypeface(mBubbleTagData.getTypeface());

    }

    @Override
    public void onFontBold(boolean isBold) {
        mBubbleTagData.mIsFontBold = isBold;
        mEdtText.setTypeface(mBubbleTagData.getTypeface());
    }

    @Override
    public void onFontItalic(boolean isItalic) {
        mBubbleTagData.mIsFontItalic = isItalic;
        mEdtText.setTypeface(mBubbleTagData.getTypeface());
    }

    @Override
    public void onAlign(String align) {
        mBubbleTagData.mAlign = align;
        setTextAlign(align);


    }

    @Override
    public void showNormal() {
    }


    @Override
    public void onTextEditDone() {
        InputMethodManager imm = (InputMethodManager) mEdtText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtText.getWindowToken(), 0);
    }


    /**
     * setTextSize(float) takes sp, so the model size is divided by scaledDensity to display as
     * that many pixels. For example, 30 with scaledDensity 3 gives 10 sp, which renders at 30 px.
     */
    private void updateTextSize() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float scaledDensity = metrics.scaledDensity;

        mEdtText.setTextSize(mBubbleTagData.mFontSize / scaledDensity);
    }

    protected void setActionBar(ActionBarView actionBar) {
        actionBar.setTitle(getTitle());
        actionBar.showLeftButtonAsNormal(R.string.Cancel);
        actionBar.showRightButtonAsBold(R.string.Done);
    }

    /**
     * Handles only what == 1 messages from OnResize. arg1 1 means shown and anything else means
     * hidden.
     */
    class KeyboardHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                if (msg.arg1 == 1) {
                    onKeyboardShown();
                } else {
                    onKeyBoardHidden();
                }
            }

            super.handleMessage(msg);
        }
    }

    @Override
    public void OnResize(int w, int h, int oldw, int oldh) {
        // A shrinking height is read as the keyboard appearing. For example, 1800 to 1100 gives
        // arg1 1, while growth or no change gives 0. The callback runs later from the message
        // queue, not inside the resize callback.
        int change = oldh > h ? 1 : 0;
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = change;
        handler.sendMessage(msg);
    }


    public void initAudioStatus() {

        if (mAudioFilePath == null) {
            return;
        }

        // The duration is read through the file's descriptor, so the stream must stay open until
        // extractMetadata returns.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(mAudioFilePath);

            retriever.setDataSource(inputStream.getFD());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (!TextUtils.isEmpty(time)) {
                // The metadata is in milliseconds, and the division truncates to whole seconds.
                // For example, "65400" becomes 65, which the panel shows as 01:05. The value
                // passed on is seconds.
                long duration = Long.parseLong(time) / 1000;
                int timeInMinute = (int) duration;

                mAudioRecPanel.initRecState(AudioRecorderPanel.RecorderState.REC_DONE, timeInMinute);
            }

        } catch (Throwable ex) {
            Log.e(TAG, "initAudioStatus", ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Both the stream and the retriever are released whether or not reading succeeded.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public boolean onStartRecord(View view) {


        // The folder and a fresh file path are set before every start, and the resulting path is
        // stored. Returning false makes the panel show its microphone toast and stay idle.
        AudioRecorder.getInstance().setRecordPath(ApplicationDelegate.getTempFolder());
        AudioRecorder.getInstance().createFilePath();

        mAudioFilePath = AudioRecorder.getInstance().getRecordAbsPath();

        if (mAudioFilePath == null) {
            Log.e(TAG, "onStartRecord getRecordAbsPath is null");
            return false;
        }

        return AudioRecorder.getInstance().start();

    }

    @Override
    public void onStopRecord(View view) {

        AudioRecorder.getInstance().stop(false);
    }

    @Override
    public void onPauseRecord(View view) {
        AudioRecorder.getInstance().pause();
    }

    @Override
    public void onResumeRecord(View view) {
        AudioRecorder.getInstance().resume();
    }

    @Override
    public void onPlayRecord(View view) {
        if (mAudioFilePath == null) {
            return;
        }

        // The listener is set before playing so that onPlayCompleted reaches this fragment and
        // resets the panel's replay label.
        MediaPlayerHelper.getInstance(getActivity()).setOnAudioPlayListener(this);
        MediaPlayerHelper.getInstance(getActivity()).playAudio(mAudioFilePath);
    }

    @Override
    public void onDeleteRecord(View view) {

        if (mAudioFilePath == null) {
            return;
        }

        // The result of delete is ignored. The path is cleared either way, so later play and
        // delete calls return early.
        File file = new File(mAudioFilePath);
        if (file.exists()) {
            file.delete();
        }

        mAudioFilePath = null;


    }

    @Override
    public void onPlayPositionChanged(float playedDuration, float totalDuration) {
    }

    @Override
    public void onPlayCompleted() {
        // Passing null makes the panel copy the recorded length back into the replay label.
        mAudioRecPanel.setPlayDone(null);
    }


    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean actionMode) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView bar) {
                setActionBar(bar);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // sensorManager is assigned here, and onPause uses it, so onPause depends on onResume
        // having run first.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }


    /**
     * Called by the panel's start button. Only once all permissions are granted does it call back
     * into startRecording with a null view, and that null reaches onStartRecord. If no activity is
     * attached, nothing happens.
     */
    @Override
    public void checkPermission(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.checkAndRequestPermissions(activity, 20190, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                mAudioRecPanel.startRecording(null);
            }
        });
    }

    /**
     * Stops the shared recorder and tears down the player, for subclasses to call when leaving the
     * editor.
     */
    protected void releaseAudioPlayer() {
        AudioRecorder.getInstance().stop(false);
        MediaPlayerHelper.getInstance(getActivity()).cleanUp();
    }
}
