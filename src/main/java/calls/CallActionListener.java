package calls;

/**
 * Told when the live CTI calls shown in a list change.
 */
public interface CallActionListener {
    void onCallsChanged();
}
