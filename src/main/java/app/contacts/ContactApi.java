/*
 * Turns contact, presence, photo and vCard endpoints into lazy Observable streams backed by one
 * shared Volley request queue and its cache. Each fetch method builds a URL through ContactUrls,
 * queues a request only when subscribed, and forwards Volley's listener callbacks to the emitter.
 * The JSON fetches check the cache entry after each delivery to decide whether a second, refreshed
 * delivery is still coming. Refresh flags and invalidateContact soft-expire the cached entry, so
 * the next request shows cached data first and then refetches. fetchPhoto replaces the server's
 * caching rules with its own expiry derived from getCache().ttl.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.PresenceDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;
import com.evrizo.mobile.android.ContactsUris;

import app.net.CacheSettings;
import app.net.Credentials;
import app.net.DefaultCredentials;
import app.net.SessionHolder;
import network.CachePolicy;
import network.JsonRequest2;
import network.RequestQueueHolder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import tasks.TaskRunner;

/**
 * Wraps Volley requests for contact, presence, photo and vCard data in Observable streams; each
 * request is queued only when the stream is subscribed.
 */
public class ContactApi extends SessionHolder {

    /**
     * Builds every endpoint URI and rereads the base URL on each call, so a changed base URL takes
     * effect for the next request.
     */
    private ContactUrls urls = new ContactUrls();
    /**
     * Lazily created singleton. Only the Context passed on the first getInstance call is used, to
     * reach the shared request queue.
     */
    private static ContactApi instance;

    public static ContactApi getInstance(Context context) {
        if (instance == null) {
            instance = new ContactApi(new DefaultCredentials(), new CacheSettings(), RequestQueueHolder.getInstance(context).getRequestQueue());
        }
        return instance;
    }

    /**
     * Hands the dependencies to SessionHolder. The inherited getRequestQueue() and getCache() used
     * throughout this class read them back.
     */
    public ContactApi(Credentials credentials, CachePolicy cachePolicy,
                      RequestQueue requestQueue) {
        super(credentials, cachePolicy, requestQueue);
    }

    /**
     * Emits the contact, then completes only when the cache entry's refreshNeeded() is false or softTtl is 0.
     * Volley may call onResponse twice for one request (cached, then refreshed), so the stream
     * stays open for the second call.
     */
    public Observable<ContactDTO> fetchContact(final String id, final boolean refresh) {
        // invalidate with fullExpire false only soft-expires the entry. The next request still
        // gets the cached copy delivered at once, followed by a network refetch.
        if (refresh) {
            getRequestQueue().getCache().invalidate(urls.buildUri(id, "").toString(), false);
        }
        return Observable.create(new ObservableOnSubscribe<ContactDTO>() {
            @Override
            public void subscribe(final ObservableEmitter<ContactDTO> emitter) throws Exception {
                // The URL is built inside subscribe, so every subscription sends its own request.
                // The cache key is this same string, which the listener looks up again.
                final String url = urls.buildUri(id, "").toString();
                final JsonRequest2<ContactDTO> request = new JsonRequest2<>(
                        Request.Method.GET,
                        url,
                        ContactDTO.class,
                        new Response.Listener<ContactDTO>() {
                            @Override
                            public void onResponse(ContactDTO response) {
                                emitter.onNext(response);

                                boolean isRefreshFinished = false;
                                // Volley writes a network response into the cache before
                                // delivering it. So on the refreshed delivery the entry found here
                                // is already the fresh one.
                                Cache.Entry entry = getRequestQueue().getCache().get(url);
                                if (entry != null) {
                                    // Example with refresh true: the first delivery comes from a
                                    // soft-expired entry, refreshNeeded() is true, and the stream
                                    // stays open. The second comes from the network, the entry is
                                    // now fresh, and the stream completes. A configured softTtl of
                                    // 0 completes on the first delivery. No cached entry leaves
                                    // the stream open after this call.
                                    isRefreshFinished = !entry.refreshNeeded() || getCache().softTtl == 0;
                                }

                                if (isRefreshFinished) {
                                    emitter.onComplete();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                emitter.onError(error);
                            }
                        },
                        getCache().softTtl, getCache().ttl);
                // Adding to the queue is what starts the request. Nothing is sent until a
                // subscriber arrives.
                getRequestQueue().add(request);
            }
        }).onErrorReturnItem(new ContactDTO());
    }

    /**
     * Same cached-then-refreshed completion logic as fetchContact, keyed on the presence URL.
     * There is no fallback item, so request errors reach the subscriber.
     */
    public Observable<PresenceDTO> fetchPresence(final String id, final boolean refresh) {
        if (refresh) {
            getRequestQueue().getCache().invalidate(urls.presenceUri(id).toString(), false);
        }

        return Observable.create(new ObservableOnSubscribe<PresenceDTO>() {
            @Override
            public void subscribe(final ObservableEmitter<PresenceDTO> emitter) throws Exception {
                final String url = urls.presenceUri(id).toString();
                JsonRequest2<PresenceDTO> request = new JsonRequest2<>(
                        Request.Method.GET,
                        url,
                        PresenceDTO.class,
                        new Response.Listener<PresenceDTO>() {
                            @Override
                            public void onResponse(PresenceDTO response) {
                                emitter.onNext(response);
                                boolean isRefreshFinished = false;
                                Cache.Entry entry = getRequestQueue().getCache().get(url);
                                if (entry != null) {
                                    isRefreshFinished = !entry.refreshNeeded() || getCache().softTtl == 0;
                                }

                                if (isRefreshFinished) {
                                    emitter.onComplete();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                emitter.onError(error);
                            }
                        },
                        getCache().softTtl, getCache().ttl);
                getRequestQueue().add(request);
            }
        });
    }

    public Observable<Bitmap> fetchPhoto(final String id, final String version) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(final ObservableEmitter<Bitmap> emitter) throws Exception {
                // maxWidth and maxHeight of 0 tell Volley's ImageRequest to decode the bitmap at
                // its full size without scaling.
                ImageRequest request = new ImageRequest(
                        urls.photoUri(id, version).toString(),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                // A photo is delivered once and completes at once. Unlike the JSON
                                // fetches, it does not wait for a refreshed second delivery.
                                emitter.onNext(response);
                                emitter.onComplete();
                            }
                        },
                        0,
                        0,
                        ImageView.ScaleType.CENTER_INSIDE,
                        Bitmap.Config.ARGB_8888,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error instanceof AuthFailureError) {
                                    return;
                                }
                                try {
                                    // For a 404 the error goes through tryOnError, and only while
                                    // the emitter is not disposed. A late error then stays out of
                                    // RxJava's global error handler, whereas other statuses such
                                    // as 500 use onError.
                                    if (error.networkResponse.statusCode == 404) {
                                        if (!emitter.isDisposed()) {
                                            emitter.tryOnError(error);
                                        }
                                    } else {
                                        emitter.onError(error);
                                    }
                                } catch (NullPointerException e) {
                                    // error.networkResponse is null when no response was received;
                                    // such errors go through tryOnError
                                    emitter.tryOnError(error);
                                }
                            }
                        }) {
                    @Override
                    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                        try {
                            // The superclass decodes the bitmap. Only its result is kept, and its
                            // cache entry is replaced below.
                            Response<Bitmap> parsed = super.parseNetworkResponse(response);

                            if (parsed.isSuccess()) {
                                // Starts from the server's cache headers when there are any.
                                // Otherwise it uses a blank entry, so responses without caching
                                // headers are still stored.
                                Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                                if (cacheEntry == null) {
                                    cacheEntry = new Cache.Entry();
                                }

                                // getCache().ttl is added to milliseconds since the epoch, so it
                                // is read as milliseconds. With now 1000 and ttl 60000, both
                                // expiries become 61000, so refreshNeeded() and expiry arrive
                                // together.
                                long now = System.currentTimeMillis();
                                final long softExpire = now + getCache().ttl;
                                final long ttl = now + getCache().ttl;

                                // The raw response bytes are stored so that a cache hit can decode
                                // the bitmap again without the network.
                                cacheEntry.data = response.data;
                                cacheEntry.ttl = ttl;
                                cacheEntry.softTtl = softExpire;
                                String headerValue;

                                // Date and Last-Modified are parsed into the entry. This lets
                                // Volley send If-Modified-Since when it revalidates the entry
                                // later.
                                headerValue = response.headers.get("Date");
                                if (headerValue != null) {
                                    cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                                }

                                headerValue = response.headers.get("Last-Modified");
                                if (headerValue != null) {
                                    cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                                }

                                // Copying the headers makes cache hits carry the same response
                                // headers as the original network response.
                                cacheEntry.responseHeaders = response.headers;

                                return Response.success(parsed.result, cacheEntry);
                            } else
                                return parsed;
                        } catch (NullPointerException e) {
                            // The response or its headers may be null; report it as a parse error
                            return Response.error(new ParseError(e));
                        }
                    }
                };

                getRequestQueue().add(request);
            }

        });
    }

    /**
     * A non-empty version becomes a ver query parameter, so each version has its own cache key.
     * There is no refresh flag, and errors reach the subscriber without a fallback item.
     */
    public Observable<VcardDTO> fetchVcard(final String id, final String version) {
        return Observable.create(new ObservableOnSubscribe<VcardDTO>() {
            @Override
            public void subscribe(final ObservableEmitter<VcardDTO> emitter) throws Exception {
                final String url = urls.vcardUri(id, version).toString();
                final JsonRequest2<VcardDTO> request = new JsonRequest2<>(
                        Request.Method.GET,
                        url,
                        VcardDTO.class,
                        new Response.Listener<VcardDTO>() {
                            @Override
                            public void onResponse(VcardDTO response) {
                                emitter.onNext(response);
                                boolean isRefreshFinished = false;
                                Cache.Entry entry = getRequestQueue().getCache().get(url);
                                if (entry != null) {
                                    isRefreshFinished = !entry.refreshNeeded() || getCache().softTtl == 0;
                                }

                                if (isRefreshFinished) {
                                    emitter.onComplete();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                emitter.onError(error);
                            }
                        },
                        getCache().ttl, getCache().ttl);

                getRequestQueue().add(request);
            }
        });
    }

    /**
     * Runs through TaskRunner so the cache work happens off the caller's thread. It uses the same
     * key and soft expiry as fetchContact with refresh set to true.
     */
    public void invalidateContact(final String id) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                getRequestQueue().getCache().invalidate(urls.buildUri(id, "").toString(), false);
            }
        });
    }

    /**
     * Inner class, so it can only be created through a ContactApi instance.
     */
    private class ContactUrls {
        public Uri baseUri() {
            return ContactsUris.getContactsInfoUrl();
        }

        /**
         * Example: base ".../contacts", id "42" and action "vcard" give ".../contacts/42/vcard".
         * appendPath percent-encodes each segment, so an id cannot add path levels.
         */
        Uri buildUri(String id, String action) {
            Uri baseUri = baseUri();

            // Returns Uri.EMPTY instead of throwing when no base URL is configured.
            if (baseUri == null) {
                return Uri.EMPTY;
            }
            return baseUri.buildUpon()
                    .appendPath(id)
                    .appendPath(action)
                    .build();
        }

        Uri vcardUri(String id, String version) {
            // Example: id "42" and version "7" give ".../42/vcard?ver=7". An empty or null version
            // leaves the query off.
            if (!TextUtils.isEmpty(version)) {
                return buildUri(id, "vcard").buildUpon().appendQueryParameter("ver", version).build();
            }
            return buildUri(id, "vcard");
        }

        Uri photoUri(String id, String version) {
            if (!TextUtils.isEmpty(version)) {
                return buildUri(id, "image").buildUpon().appendQueryParameter("ver", version).build();
            }
            return buildUri(id, "image");
        }

        /**
         * Builds the same shape as buildUri(id, "presence"): base, then id, then "presence".
         */
        Uri presenceUri(String id) {
            Uri baseUri = baseUri();

            if (baseUri == null) {
                return Uri.EMPTY;
            }

            return baseUri.buildUpon()
                    .appendPath(id)
                    .appendPath("presence")
                    .build();
        }
    }
}
