package network;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request whose response is delivered as text. The optional body is sent as UTF-8 JSON unless
 * setContentType names another type; the optional headers are added to the request's own.
 */
public class TextRequest extends RawBodyRequest<String> {

    public TextRequest(int method, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        this(method, url, null, null, listener, errorListener);
    }

    public TextRequest(int method, String url, String body, Map<String, String> headers,
                       Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, body != null ? body.getBytes(StandardCharsets.UTF_8) : null, headers,
                listener, errorListener, 0, 0);
        setContentType("application/json; charset=utf-8");
    }
}
