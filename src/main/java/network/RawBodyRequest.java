package network;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends raw bytes (getBody) with the content type set by setContentType,
 * and delivers the response body as text. Subclasses parse the body into their own type. With a
 * softTtl or ttl above 0 the response is cached for those durations whatever the server's cache
 * headers say; with softTtl 0 it is never served before the server has answered again.
 */
public class RawBodyRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;
    private final long softTtl;
    private final long ttl;
    private final Map<String, String> headers;
    private final byte[] body;
    private String contentType;

    public RawBodyRequest(int method, String url, Response.Listener<T> listener,
                          Response.ErrorListener errorListener, long softTtl, long ttl) {
        this(method, url, null, null, listener, errorListener, softTtl, ttl);
    }

    protected RawBodyRequest(int method, String url, byte[] body, Map<String, String> headers,
                             Response.Listener<T> listener, Response.ErrorListener errorListener,
                             long softTtl, long ttl) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = body;
        this.headers = headers;
        this.softTtl = softTtl;
        this.ttl = ttl;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> all = new HashMap<>(super.getHeaders());
        if (headers != null) {
            all.putAll(headers);
        }
        return all;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }

    @Override
    public String getBodyContentType() {
        return contentType != null ? contentType : super.getBodyContentType();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success((T) bodyText(response), cacheEntry(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    protected static String bodyText(NetworkResponse response) throws UnsupportedEncodingException {
        if (response.data == null) {
            return "";
        }
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
    }

    /**
     * The entry built from the response's cache headers, with this request's durations in force
     * when either is set.
     */
    protected Cache.Entry cacheEntry(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (softTtl > 0 || ttl > 0) {
            if (entry == null) {
                entry = new Cache.Entry();
                entry.data = response.data;
                entry.responseHeaders = response.headers;
                entry.allResponseHeaders = response.allHeaders;
            }
            long now = System.currentTimeMillis();
            entry.softTtl = now + softTtl;
            // With softTtl 0 the entry is expired at once: it is not served before the server's
            // answer (only used to revalidate), so a request gets one response.
            entry.ttl = softTtl > 0 ? now + Math.max(ttl, softTtl) : now;
        }
        return entry;
    }
}
