package network;

import com.android.volley.Response;

/**
 * A JsonRequest2 cached as the server's cache headers say.
 */
public class GsonRequest<T> extends JsonRequest2<T> {

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, clazz, listener, errorListener, 0, 0);
    }
}
