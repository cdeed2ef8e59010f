package com.belrazo.binder.ui.chat;

import android.media.MediaRecorder;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records voice messages from the microphone into AAC (.m4a) files. The folder is set first,
 * createFilePath picks a new file name in it, and start records into that file. stop(true)
 * also deletes the file.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    private static AudioRecorder instance;

    private String recordPath;
    private String recordAbsPath;
    private MediaRecorder recorder;

    private AudioRecorder() {
    }

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setRecordPath(String folder) {
        this.recordPath = folder;
    }

    /** A new file in the record folder; null when no folder was set. */
    public void createFilePath() {
        recordAbsPath = recordPath == null ? null
                : new File(recordPath, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
    }

    public String getRecordAbsPath() {
        return recordAbsPath;
    }

    /** False when the microphone can't be used (the message is then not recorded). */
    public boolean start() {
        if (recordAbsPath == null) {
            return false;
        }
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(recordAbsPath);
            mr.prepare();
            mr.start();
            recorder = mr;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start(), cannot record: {}", e.toString());
            mr.release();
            return false;
        }
    }

    public void pause() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    public void resume() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    /** Ends the recording; with discard the file is deleted too. */
    public void stop(boolean discard) {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped before any audio was captured: the file holds nothing usable
                discard = true;
            }
            recorder.release();
            recorder = null;
        }
        if (discard && recordAbsPath != null) {
            new File(recordAbsPath).delete();
        }
    }
}
