package network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * A request whose JSON response is read into an object of the given class with Gson, cached for
 * softTtl and ttl (see RawBodyRequest).
 */
public class JsonRequest2<T> extends RawBodyRequest<T> {

    private static final Gson gson = new Gson();

    private final Class<T> clazz;

    public JsonRequest2(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                        Response.ErrorListener errorListener, long softTtl, long ttl) {
        super(method, url, listener, errorListener, softTtl, ttl);
        this.clazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(gson.fromJson(bodyText(response), clazz), cacheEntry(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
