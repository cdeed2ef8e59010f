/*
 * Creates one client on first use, with both cache TTLs at zero and the app's shared Volley
 * request queue, and turns each call action into an Observable. No request is sent until someone
 * subscribes. On subscribe, the URL is built from the server address, user domain, user name and
 * call id, and a POST with an empty JSON body is queued. A reply emits its JSON when it is not
 * null, then completes. A ParseError completes with no item, and any other error reaches onError
 * unless the subscriber has already disposed.
 */
package ui.recording;

import android.content.Context;
import android.net.Uri;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;

import org.json.JSONObject;

import app.net.Credentials;
import app.net.DefaultCredentials;
import app.net.SessionHolder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import logging.Logger2;
import network.CachePolicy;
import network.JsonRequest3;
import network.RequestQueueHolder;

/**
 * Single shared client for the CTI call endpoints: sends an action on one of the user's live
 * calls. The call's new state then arrives on the call state stream (CallRepository).
 */
public class CtiApiClient extends SessionHolder {

    private static CtiApiClient instance;
    private final String logTag = "CtiApiClient";

    private CtiApiClient(Credentials credentials, CachePolicy cachePolicy, RequestQueue queue) {
        super(credentials, cachePolicy, queue);
    }

    /**
     * The context is used only on the first call, to reach the shared request queue; later calls
     * ignore it and return the same client.
     */
    public static CtiApiClient getInstance(Context context) {
        if (instance == null) {
            CachePolicy cachePolicy = new CachePolicy();
            cachePolicy.setSoftTtl(0L);
            cachePolicy.setCacheTtl(0L);
            instance = new CtiApiClient(new DefaultCredentials(), cachePolicy, RequestQueueHolder.getInstance(context).getRequestQueue());
        }
        return instance;
    }

    /**
     * Posts the action (its api value, e.g. "start") for the call in the state the stateToken names;
     * the server answers 409 when the call's state has moved on meanwhile.
     */
    public Observable<JSONObject> sendCallAction(final String callId, final String action, final String stateToken) {
        // Each subscription sends its own request, so subscribing twice posts the action twice.
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(final ObservableEmitter<JSONObject> emitter) throws Exception {
                // appendPath encodes each segment, so a call id holding '/' or spaces stays a
                // single path segment; action and stateToken go in the query string, not in the
                // body.
                String url = Uri.parse(ContactsUris.getServerAddress() + "/api/call/state/v1/action/")
                        .buildUpon()
                        .appendPath(ContactsUris.getUserDomain())
                        .appendPath(ContactsUris.getUserName())
                        .appendPath(callId)
                        .appendQueryParameter("action", action)
                        .appendQueryParameter("stateToken", stateToken)
                        .build().toString();
                Logger2.debug(logTag, "sendCallAction call id : " + callId + " , " + action);
                JsonRequest3 actionRequest = new JsonRequest3(Request.Method.POST, url, new JSONObject(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A null reply still completes the stream, so a subscriber can see
                                // completion without any item.
                                if (response != null) {
                                    emitter.onNext(response);
                                }
                                emitter.onComplete();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            Logger2.error(logTag, "error sendCallAction " + error.getMessage());
                        }
                        // A reply body that is not JSON still means the action was taken.
                        if (error instanceof ParseError) {
                            emitter.onComplete();
                        } else if (!emitter.isDisposed()) {
                            emitter.onError(error);
                        }
                    }
                });
                // The add call returns at once; the listeners above run later, when the queue
                // delivers the reply or the error.
                getRequestQueue().add(actionRequest);
            }
        });
    }
}
