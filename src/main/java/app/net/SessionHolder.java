package app.net;

import com.android.volley.j_2;

import network.RequestQueueProvider;

/**
 * Holds the credentials, cache settings and request queue given at construction; nothing here
 * replaces them afterwards.
 */
public abstract class SessionHolder {
    private Credentials credentials;
    private RequestQueueProvider cache;
    private j_2 requestQueue;

    public SessionHolder(Credentials credentials, RequestQueueProvider cache, j_2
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

    public j_2 getRequestQueue() {
        return requestQueue;
    }

}
