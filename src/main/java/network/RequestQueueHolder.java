/*
 * Lazily builds one Volley queue on the application context, with a transport that turns each
 * Volley request into an OkHttp call on the app's shared client, using that request's own
 * timeouts. create (or getInstance) must run before a queue is used; later calls return the same
 * holder. The static helpers turn a VolleyError into text: the error response body when there is
 * one, otherwise a message.
 */
package network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.http.HttpClientHolder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds the app's one Volley queue. Requests go out through the app's OkHttp client, whose
 * interceptor adds the User-Agent and the bearer ticket; the Volley request tag is passed on as
 * the OkHttp tag, so a request tagged "ignoreAuthHeader" is sent without the ticket.
 */
public class RequestQueueHolder {

    /**
     * Built once, under the class lock in create.
     */
    private static RequestQueueHolder instance;

    private final RequestQueue requestQueue;

    private RequestQueueHolder(Context context) {
        // Volley.newRequestQueue starts the queue, with its dispatcher threads and a disk cache in
        // the app's cache directory, over this transport.
        requestQueue = Volley.newRequestQueue(context, new OkHttpStack(HttpClientHolder.INSTANCE.getClient()));
    }

    /**
     * Synchronized so two threads cannot build two queues; the application context keeps the queue
     * from holding on to an activity. The context passed to later calls is ignored.
     */
    public static synchronized RequestQueueHolder create(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context.getApplicationContext());
        }
        return instance;
    }

    public static RequestQueueHolder getInstance(Context context) {
        return create(context);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> Request<T> add(Request<T> request) {
        // Volley returns the request it was given, so callers can keep it to cancel it later.
        return requestQueue.add(request);
    }

    /**
     * Empties the response cache; true once done.
     */
    public boolean purge() {
        // This deletes the cached responses on the caller's thread; the method always returns
        // true.
        requestQueue.getCache().clear();
        return true;
    }

    /**
     * The body of the error response, decoded with its charset, or "" when there is none.
     */
    public static String parseErrorBody(VolleyError error) {
        // A request that got no response, for example because of a timeout or no connection, has
        // no networkResponse and gives "".
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return "";
        }
        NetworkResponse response = error.networkResponse;
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // This runs when the charset named in Content-Type is unknown; the platform default
            // charset is used instead.
            return new String(response.data);
        }
    }

    /**
     * The error response body when there is one, otherwise the error's own message.
     */
    public static String getErrorMessage(VolleyError error) {
        if (error == null) {
            return "";
        }
        // A 400 response with a JSON body returns that body; a timeout with no response and a null
        // message returns the class name, such as "TimeoutError".
        String body = parseErrorBody(error);
        if (!body.isEmpty()) {
            return body;
        }
        if (error.getMessage() != null) {
            return error.getMessage();
        }
        return error.getClass().getSimpleName();
    }

    /**
     * Volley transport over OkHttp.
     */
    private static class OkHttpStack extends BaseHttpStack {

        /**
         * Each call's copy built by newBuilder shares this client's connection pool and
         * interceptors.
         */
        private final OkHttpClient client;

        OkHttpStack(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            // The timeout is read per call because Volley's retry policy can change it from one
            // attempt to the next; it is applied to connect, read and write separately.
            int timeoutMs = request.getTimeoutMs();
            OkHttpClient callClient = client.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                    .url(request.getUrl())
                    .tag(request.getTag());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // Volley's cache validators arrive in additionalHeaders; header() replaces, so these
            // override any same-named request header.
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            setMethod(builder, request);

            // Runs blocking on Volley's network thread; an IOException goes back to Volley, which
            // turns it into a retry or an error.
            Response response = callClient.newCall(builder.build()).execute();

            List<Header> headers = new ArrayList<>();
            // Every header, repeats included, is copied in order.
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            ResponseBody body = response.body();
            if (body == null) {
                // Without a body, Volley gets only the status and the headers.
                return new HttpResponse(response.code(), headers);
            }
            return new HttpResponse(response.code(), headers, (int) body.contentLength(), body.byteStream());
        }

        private static void setMethod(okhttp3.Request.Builder builder, Request<?> request)
                throws AuthFailureError {
            switch (request.getMethod()) {
                // For the legacy method, a body makes the request a POST and no body makes it a
                // GET.
                case Request.Method.DEPRECATED_GET_OR_POST:
                    byte[] postBody = request.getBody();
                    if (postBody != null) {
                        builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody));
                    } else {
                        builder.get();
                    }
                    break;
                case Request.Method.GET:
                    builder.get();
                    break;
                case Request.Method.POST:
                    builder.post(body(request));
                    break;
                case Request.Method.PUT:
                    builder.put(body(request));
                    break;
                case Request.Method.DELETE:
                    byte[] deleteBody = request.getBody();
                    // DELETE sends a body only when the request has one.
                    if (deleteBody != null) {
                        builder.delete(RequestBody.create(MediaType.parse(request.getBodyContentType()), deleteBody));
                    } else {
                        builder.delete();
                    }
                    break;
                case Request.Method.HEAD:
                    builder.head();
                    break;
                case Request.Method.OPTIONS:
                    // OPTIONS and TRACE are sent through method() with a null body, since OkHttp
                    // has no shortcut for them.
                    builder.method("OPTIONS", null);
                    break;
                case Request.Method.TRACE:
                    builder.method("TRACE", null);
                    break;
                case Request.Method.PATCH:
                    builder.patch(body(request));
                    break;
                default:
                    // Any other method code fails the call before it is sent.
                    throw new IllegalStateException("Unknown method type.");
            }
        }

        /**
         * POST, PUT and PATCH need a body, so a request without one sends an empty body.
         */
        private static RequestBody body(Request<?> request) throws AuthFailureError {
            byte[] body = request.getBody();
            if (body == null) {
                // A POST with no body sends zero bytes, with the request's content type.
                body = new byte[0];
            }
            return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        }
    }
}
