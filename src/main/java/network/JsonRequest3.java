/*
 * Extends Volley's JsonObjectRequest so a caller can add its own headers to a JSON request.
 * getHeaders merges those headers over Volley's defaults.
 */
package network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object request that can carry extra headers.
 */
public class JsonRequest3 extends JsonObjectRequest {

    /**
     * Null when the request carries no extra headers.
     */
    private final Map<String, String> headers;

    public JsonRequest3(int method, String url, JSONObject jsonRequest,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, url, jsonRequest, null, listener, errorListener);
    }

    /**
     * GET without a body, POST with one.
     */
    public JsonRequest3(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                        Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        this.headers = null;
    }

    public JsonRequest3(int method, String url, JSONObject jsonRequest, Map<String, String> headers,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's default headers can be an immutable map, so they are copied first; putAll comes
        // after, so an extra header overrides a default header with the same name.
        Map<String, String> all = new HashMap<>(super.getHeaders());
        if (headers != null) {
            all.putAll(headers);
        }
        return all;
    }
}
