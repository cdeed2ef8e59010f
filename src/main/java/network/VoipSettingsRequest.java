package network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.rx.services.voip.model.VoipSettingDTO;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import app.net.Credentials;
import app.net.SessionHolder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * The VoIP settings of this device's SIP instance on the server: the push URI the server wakes the
 * app through, and whether the instance takes incoming VoIP calls.
 */
public class VoipSettingsRequest extends SessionHolder {

    public VoipSettingsRequest(Credentials credentials, CachePolicy cache, RequestQueue requestQueue) {
        super(credentials, cache, requestQueue);
    }

    /**
     * PUTs the settings of the instance under {@code /api/mobile/voip/settings/<instance>} and
     * emits what the server stored, then completes. A server without VoIP settings for the user
     * answers 404, which reaches onError as a ClientError.
     */
    public Observable<VoipSettingDTO> putSettings(final String sipInstanceId, final String pnUri, final boolean disableIncomingCalls) {
        return Observable.create(new ObservableOnSubscribe<VoipSettingDTO>() {
            @Override
            public void subscribe(final ObservableEmitter<VoipSettingDTO> emitter) throws Exception {
                String url = ContactsUris.getVoipSettingsUrl().buildUpon().appendPath(sipInstanceId).build().toString();
                final byte[] body = new JSONObject()
                        .put("pn-uri", pnUri)
                        .put("disable-incoming-voip-call", disableIncomingCalls)
                        .toString().getBytes(StandardCharsets.UTF_8);
                JsonRequest2<VoipSettingDTO> request = new JsonRequest2<VoipSettingDTO>(Request.Method.PUT, url, VoipSettingDTO.class,
                        new Response.Listener<VoipSettingDTO>() {
                            @Override
                            public void onResponse(VoipSettingDTO response) {
                                emitter.onNext(response);
                                emitter.onComplete();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        emitter.tryOnError(error);
                    }
                }, getCache().softTtl, getCache().ttl) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        return body;
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
                // A PUT is never answered from the cache.
                request.setShouldCache(false);
                getRequestQueue().add(request);
            }
        });
    }
}
