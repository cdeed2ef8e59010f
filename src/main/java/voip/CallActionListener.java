package voip;

import com.evrizo.engine.sdk.Call;

/**
 * Told by the conference participant list when its header is tapped.
 */
public interface CallActionListener {
    void onConferenceItemClick(Call call);
}
