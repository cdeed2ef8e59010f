/*
 * Holds one shared map of live calls, filled from a single streaming request. startCtiRecordingSse
 * keeps the open request in stream. Its callback reads event blocks on the network thread and
 * passes each payload to onCallState, which updates calls and posts a fresh list copy to
 * callStates. The instance monitor guards stream and calls.
 */
package ui.recording;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.rx.services.cti.model.CTICallStateDTO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.http.HttpClientHolder;
import logging.Logger2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The user's live CTI calls, kept from the server's call-state stream (server-sent events on
 * ContactsUris.getCallStateSseUrl). Each event's data is one call's state; a TERMINATED call
 * leaves the list. start/stop follow the CTI feature; the stream itself runs only while the app
 * is in the foreground (startCtiRecordingSse/stopCtiRecordingSse).
 */
public class CallRepository {

    private static final String TAG = "CallRepository";
    private static CallRepository instance;

    private final MutableLiveData<ArrayList<CTICallStateDTO>> callStates = new MutableLiveData<>();
    /**
     * Keyed by call id; insertion order is kept, and a repeated id is updated in place without
     * moving.
     */
    private final Map<String, CTICallStateDTO> calls = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private Call stream;

    public static synchronized CallRepository getInstance() {
        if (instance == null) {
            instance = new CallRepository();
        }
        return instance;
    }

    public LiveData<ArrayList<CTICallStateDTO>> getCallStates() {
        return callStates;
    }

    /**
     * The CTI feature is on: the stream opens now when the app is in the foreground.
     */
    public synchronized void start() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.AppForeground, false)) {
            startCtiRecordingSse();
        }
    }

    /**
     * The CTI feature is off: the stream closes and the list empties.
     */
    public synchronized void stop() {
        stopCtiRecordingSse();
        calls.clear();
        // postValue works from any thread; a new empty list replaces the last posted one.
        callStates.postValue(new ArrayList<CTICallStateDTO>());
    }

    public synchronized void startCtiRecordingSse() {
        Uri url = ContactsUris.getCallStateSseUrl();
        // With a stream already open or no URL, nothing happens, so repeated starts never open a
        // second stream.
        if (stream != null || url == null) {
            return;
        }
        Request request = new Request.Builder().url(url.toString()).header("Accept", "text/event-stream").build();
        // readTimeout 0 means no read timeout, so the long-lived stream is not closed while no
        // event arrives; the shared client's other settings are kept.
        final Call call = HttpClientHolder.INSTANCE.getClient().newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build().newCall(request);
        stream = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                Logger2.error(TAG, "call state stream failed: " + e.getMessage());
                // A cancel from stopCtiRecordingSse also ends here; ended then leaves any newer
                // stream alone.
                ended(call);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        Logger2.error(TAG, "call state stream refused: " + r.code());
                        return;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(r.body().byteStream(), StandardCharsets.UTF_8));
                    StringBuilder data = new StringBuilder();
                    // A data: line is appended without its prefix and outer spaces, and a blank
                    // line ends the event, e.g. 'data: {...}' then '' gives one onCallState. Other
                    // fields are ignored, several data lines are joined with no separator, and a
                    // last event without a blank line is dropped.
                    for (String line; (line = reader.readLine()) != null; ) {
                        if (line.startsWith("data:")) {
                            data.append(line.substring(5).trim());
                        } else if (line.isEmpty() && data.length() > 0) {
                            onCallState(data.toString());
                            data.setLength(0);
                        }
                    }
                } finally {
                    // Runs on end of stream, on refusal and on read errors alike, so a later start
                    // can open a new stream.
                    ended(call);
                }
            }
        });
    }

    public synchronized void stopCtiRecordingSse() {
        if (stream != null) {
            stream.cancel();
            stream = null;
        }
    }

    /**
     * Compared by identity, so a finished old call cannot clear a newer stream.
     */
    private synchronized void ended(Call call) {
        if (stream == call) {
            stream = null;
        }
    }

    private synchronized void onCallState(String json) {
        try {
            CTICallStateDTO state = gson.fromJson(json, CTICallStateDTO.class);
            // Removing an unknown id does nothing; any other status adds or replaces the entry.
            if (state.getStatus() == CTICallStateDTO.Status.TERMINATED) {
                calls.remove(state.getCallId());
            } else {
                calls.put(state.getCallId(), state);
            }
            callStates.postValue(new ArrayList<>(calls.values()));
        } catch (JsonSyntaxException e) {
            Logger2.error(TAG, "bad call state: " + json);
        }
    }
}
