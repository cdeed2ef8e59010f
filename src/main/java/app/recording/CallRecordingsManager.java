package app.recording;

import android.content.Context;
import android.net.Uri;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ApiUrls;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingsDTO;

import app.net.Credentials;
import app.net.DefaultCredentials;
import app.net.SessionHolder;

import logging.Logger2;

import org.json.JSONObject;

import pb.e_2;
import pb.f_2;
import pb.g_2;

import request.GsonGetRequest;
import request.JsonRequest3;
import request.RequestQueueHolder;
import request.RequestQueueProvider;

/**
 * Single shared client for the call recording endpoints.
 */
public class CallRecordingsManager extends SessionHolder {

    private static CallRecordingsManager instance;
    private final String logTag = "CallsManager";
    private CallRecordingUrls urls;

    private CallRecordingsManager(Credentials credentials, RequestQueueProvider rateLimit, RequestQueue queue) {
        super(credentials, rateLimit, queue);
        urls = new CallRecordingUrls();
    }

    /**
     * Only the first call's context is used. Later calls return the same instance.
     */
    public static CallRecordingsManager getInstance(Context context) {

        if (instance == null) {
            RequestQueueProvider rateProvider = new RequestQueueProvider();
            // A delay and interval of zero make requests go out without rate spacing.
            rateProvider.setDelay(0L);
            rateProvider.setInterval(0L);
            instance = new CallRecordingsManager(new DefaultCredentials(), rateProvider, RequestQueueHolder.getInstance(context).getRequestQueue());
        }
        return instance;
    }

    /**
     * @return Observable that emits CallRecordingsDTO
     */
    public e_2<CallRecordingsDTO> fetchRecordings(){
        return e_2.n(new g_2<CallRecordingsDTO>() {
            @Override
            public void a(final f_2<CallRecordingsDTO> emitter) throws Exception {

                // For example, a base of <base> gives <base>/list. Without a base URL, this is the
                // empty Uri plus "list".
                String url = urls.listUrl().toString();
                GsonGetRequest<CallRecordingsDTO> getRecordings = new GsonGetRequest<>(Request.Method.GET, url, CallRecordingsDTO.class,
                        new Response.Listener<CallRecordingsDTO>() {
                            @Override
                            public void onResponse(CallRecordingsDTO response) {
                                emitter.d(response);
                                emitter.c();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage = "";
                        if (error != null) {
                            errorMessage = error.getMessage();
                            Logger2.error(logTag, "error getCallRecordings " + errorMessage);
                        }
                        // The error is passed on even when it is null.
                        emitter.b(error);
                    }
                });

                getRequestQueue().add(getRecordings);
            }
        });
    }

    public e_2<JSONObject> setRecordingState(final String recordingId, final CallRecordingDTO.CallReordingActions... actions){

        return e_2.n(new g_2<JSONObject>() {
            @Override
            public void a(final f_2<JSONObject> emitter) throws Exception {
                Uri.Builder actionUrl = urls.updateUrl(recordingId).buildUpon();
                // Only the first action is sent. With no actions, the request carries no action
                // parameter.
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
                                // A null response completes without emitting a value.
                                if (response != null) {
                                    emitter.d(response);
                                }
                                emitter.c();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMessage = "";
                        if (error != null) {
                            errorMessage = error.getMessage();
                            Logger2.error(logTag, "error setCallRecordingState " + errorMessage);
                        }
                        // A ParseError counts as success, so a reply body that is not valid JSON
                        // still completes normally.
                        if (error instanceof ParseError){
                            emitter.c();
                        } else if (!emitter.f()) {
                            emitter.a(error);
                        }
                    }
                });


                getRequestQueue().add(actionRequest);
            }
        });
    }

    private class CallRecordingUrls {

        Uri updateUrl(String recordingId){
            // For example, id 42 with action PAUSE gives <base>/update/42?action=PAUSE. appendPath
            // encodes the id.
            return buildUrl("update").buildUpon().appendPath(recordingId).build();
        }

        Uri buildUrl(String path){
            Uri base = baseUrl();
            // A null base gives Uri.EMPTY, and callers then append paths to an empty Uri.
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
            return ApiUrls.getCallRecordingBaseUrl();
        }
    }
}
