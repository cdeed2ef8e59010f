/*
 * Notified by a recording row when a requested action succeeds.
 */
package app.recording;

public interface RecordingActionListener {

    void onActionCompleted();
}
