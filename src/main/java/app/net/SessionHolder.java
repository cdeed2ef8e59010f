/*
 * Abstract base that bundles the credentials, cache policy and Volley request queue given to its
 * constructor and exposes them through getters. It has no setters and the fields are private, so
 * these three references stay fixed for the holder's lifetime and every subclass shares the same
 * instances.
 */
package app.net;

import com.android.volley.RequestQueue;

import network.CachePolicy;

public abstract class SessionHolder {
    private Credentials credentials;
    private CachePolicy cache;
    private RequestQueue requestQueue;

    public SessionHolder(Credentials credentials, CachePolicy cache, RequestQueue
            requestQueue) {
        this.credentials = credentials;
        this.cache = cache;
        this.requestQueue = requestQueue;
    }

    public CachePolicy getCache() {
        return cache;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

}
