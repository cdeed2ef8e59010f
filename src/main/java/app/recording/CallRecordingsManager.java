/*
 * Wraps the call-recording REST endpoints in RxJava Observables that run Volley requests on a
 * shared request queue. One Observable lists recordings. The other posts a PAUSE, RESUME, SAVE or
 * DISCARD style action for a single recording. A lazily created singleton holds the credentials, a
 * zero-TTL cache policy and the queue through SessionHolder, and an inner helper derives every URL
 * from the base address returned by ContactsUris. Each subscription builds its URL at that moment
 * and enqueues a fresh request, whose Volley listeners feed the emitter.
 */
package app.recording;

import android.content.Context;
import android.net.Uri;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingsDTO;

import app.net.Credentials;
import app.net.DefaultCredentials;
import app.net.SessionHolder;

import logging.Logger2;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import network.CachePolicy;
import network.GsonRequest;
import network.JsonRequest3;
import network.RequestQueueHolder;

public class CallRecordingsManager extends SessionHolder {

    /**
     * Single shared instance, created on the first getInstance call and never reset by this class.
     */
    private static CallRecordingsManager instance;
    private final String logTag = "CallsManager";
    private CallRecordingUrls urls;

    private CallRecordingsManager(Credentials credentials, CachePolicy cachePolicy, RequestQueue queue) {
        super(credentials, cachePolicy, queue);
        urls = new CallRecordingUrls();
    }

    /**
     * Builds the singleton lazily on the first call. Later calls ignore their context and return
     * the same instance, so the request queue always comes from the context passed first.
     */
    public static CallRecordingsManager getInstance(Context context) {

        if (instance == null) {
            CachePolicy cachePolicy = new CachePolicy();
            // Zero cache durations leave caching to the server's cache headers.
            cachePolicy.setSoftTtl(0L);
            cachePolicy.setCacheTtl(0L);
            instance = new CallRecordingsManager(new DefaultCredentials(), cachePolicy, RequestQueueHolder.getInstance(context).getRequestQueue());
        }
        return instance;
    }

    /**
     * @return Observable that emits CallRecordingsDTO
     */
    public Observable<CallRecordingsDTO> fetchRecordings(){
        // Cold observable: nothing is sent until subscription, and each subscriber triggers its
        // own GET. With base address B the request goes to B/list.
        return Observable.create(new ObservableOnSubscribe<CallRecordingsDTO>() {
            @Override
            public void subscribe(final ObservableEmitter<CallRecordingsDTO> emitter) throws Exception {

                String url = urls.listUrl().toString();
                GsonRequest<CallRecordingsDTO> getRecordings = new GsonRequest<>(Request.Method.GET, url, CallRecordingsDTO.class,
                        new Response.Listener<CallRecordingsDTO>() {
                            @Override
                            public void onResponse(CallRecordingsDTO response) {
                                // A successful parse emits one CallRecordingsDTO and then
                                // completes, so a subscriber sees exactly one value or an error.
                                emitter.onNext(response);
                                emitter.onComplete();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage = "";
                        if (error != null) {
                            errorMessage = error.getMessage();
                            Logger2.error(logTag, "error getCallRecordings " + errorMessage);
                        }
                        // tryOnError delivers the Volley error only while the subscriber is still
                        // attached. After disposal it returns false rather than routing the error
                        // to the global RxJava error handler.
                        emitter.tryOnError(error);
                    }
                });

                getRequestQueue().add(getRecordings);
            }
        });
    }

    /**
     * Posts an action for one recording. Only the first element of actions is used and extra
     * elements are ignored; with none, the request is sent without an action parameter. For id 42
     * and PAUSE the URL is B/update/42?action=PAUSE, and the request body is an empty JSON object.
     */
    public Observable<JSONObject> setRecordingState(final String recordingId, final CallRecordingDTO.CallReordingActions... actions){

        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(final ObservableEmitter<JSONObject> emitter) throws Exception {
                Uri.Builder actionUrl = urls.updateUrl(recordingId).buildUpon();
                if (actions.length > 0){
                    CallRecordingDTO.CallReordingActions action = actions[0];
                    String actionString = action.name();
                    actionUrl.appendQueryParameter("action", actionString);
                    Logger2.debug(logTag, "setCallRecordingState request recording id : " + recordingId + " , " + actionString);
                }
                String url = actionUrl.toString();

                JsonRequest3 actionRequest = new JsonRequest3(Request.Method.POST, url, new JSONObject(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A null response body completes the stream without a value, so
                                // subscribers must not rely on receiving onNext.
                                if (response != null) {
                                    emitter.onNext(response);
                                }
                                emitter.onComplete();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage = "";
                        if (error != null) {
                            errorMessage = error.getMessage();
                            Logger2.error(logTag, "error setCallRecordingState " + errorMessage);
                        }
                        // A ParseError ends the stream as a normal completion with no value. Any
                        // other error is signalled only while the subscriber is still attached.
                        if (error instanceof ParseError){
                            emitter.onComplete();
                        } else if (!emitter.isDisposed()) {
                            emitter.onError(error);
                        }
                    }
                });


                getRequestQueue().add(actionRequest);
            }
        });
    }

    /**
     * Derives request URLs from the base address that ContactsUris returns at call time, so a
     * changed base is picked up by the next request.
     */
    private class CallRecordingUrls {

        Uri updateUrl(String recordingId){
            return buildUrl("update").buildUpon().appendPath(recordingId).build();
        }

        Uri buildUrl(String path){
            Uri base = baseUrl();
            // Without a base address the helpers return Uri.EMPTY, and updateUrl still appends its
            // path segments to that empty value.
            if (base == null){
                return Uri.EMPTY;
            }
            return base.buildUpon().appendPath(path).build();
        }

        Uri listUrl(){
            Uri base = buildUrl("list");
            return base.buildUpon().build();
        }

        public Uri baseUrl () {
            return ContactsUris.getCallRecordingBaseUrl();
        }
    }
}
