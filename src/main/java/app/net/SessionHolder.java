package app.net;

import com.android.volley.RequestQueue;

import network.RequestQueueProvider;

/**
 * Holds the credentials, cache settings and request queue given at construction; nothing here
 * replaces them afterwards.
 */
public abstract class SessionHolder {
    private Credentials credentials;
    private RequestQueueProvider cache;
    private RequestQueue requestQueue;

    public SessionHolder(Credentials credentials, RequestQueueProvider cache, RequestQueue
            requestQueue) {
        this.credentials = credentials;
        this.cache = cache;
        this.requestQueue = requestQueue;
    }

    public RequestQueueProvider getCache() {
        return cache;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

}
