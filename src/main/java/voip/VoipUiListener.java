package voip;

import com.evrizo.engine.sdk.Call;

/**
 * Told by CallViewModel when the user has answered or ended a call from the call screen.
 */
public interface VoipUiListener {
    void onCallAnswerRequested(Call call);

    void onCallHangupRequested(Call call);
}
