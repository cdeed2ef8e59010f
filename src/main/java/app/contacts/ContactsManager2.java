/*
 * A Volley-backed client for a remote contact list. Credentials, cache policy and the request
 * queue are held by SessionHolder. The two read methods issue cached GETs to a search URL built by
 * ContactUris. addContact and deleteContact send PUT and DELETE to a per-contact URL and then
 * soft-expire the unfiltered search entry, so the next list read refetches. updateContactStatus
 * POSTs a JSON body to a separate update URL.
 */
package app.contacts;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.net.CacheSettings;
import app.net.Credentials;
import app.net.DefaultCredentials;
import app.net.SessionHolder;

import com.android.volley.Cache;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactsDTO;

import logging.Logger2;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import network.CachePolicy;
import network.JsonRequest2;
import network.JsonRequest3;
import network.RawBodyRequest;
import network.RequestQueueHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call returns an Observable whose HTTP request is built and queued inside subscribe, so
 * every subscription sends its own request on the shared RequestQueue.
 */
public class ContactsManager2 extends SessionHolder {
    private final ContactUris urls;
    private static ContactsManager2 instance;

    /**
     * The first call fixes the queue, taken from that call's context, along with default
     * credentials and cache settings. Later calls ignore their context.
     */
    public static ContactsManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsManager2(new DefaultCredentials(), new CacheSettings(), RequestQueueHolder.getInstance(
                    context).getRequestQueue());
        }
        return instance;
    }

    public ContactsManager2(Credentials credentials, CachePolicy cachePolicy, RequestQueue requestQueue) {
        super(credentials, cachePolicy, requestQueue);
        urls = new ContactUris();
    }

    public Observable<List<ContactDTO>> getContactList(final String query, boolean mustRefresh) {
        // mustRefresh soft-expires the cache entry for this search URL when the Observable is
        // created, not when it is subscribed. Volley then still delivers the cached response and
        // also fetches a fresh one.
        if (mustRefresh) {
            invalidate(query, false);
        }
        return Observable.create(new ObservableOnSubscribe<List<ContactDTO>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<ContactDTO>> emitter) throws Exception {
                // The same URL string is later used to look up this request's cache entry in the
                // listener.
                final String url = urls.searchUri(query).toString();
                JsonRequest2<ContactsDTO> request = new JsonRequest2<>(Request.Method.GET,
                        url, ContactsDTO.class, new Response.Listener<ContactsDTO>() {
                    @Override
                    public void onResponse(ContactsDTO response) {
                        if (response == null) {
                            // manually sending empty
                            Logger2.debug("ContactsManager", "getContactList onNext , sending empty list");
                            emitter.onNext(new ArrayList<ContactDTO>());
                        } else {
                            emitter.onNext(response.getContact());
                            Logger2.debug("ContactsManager", "getContactList onNext " + response.getContact().size());
                        }
                        // The listener can run more than once for one request when a cached
                        // response is delivered before the network one. Completion is held back
                        // while the cache holds an entry for this url whose refreshNeeded() is true. With a
                        // softTtl of 0 the stream always completes after the first delivery.
                        Cache.Entry contactsEntry = getRequestQueue().getCache().get(url);
                        // Worked case: with no cached entry, it completes after one delivery. With
                        // a soft-expired entry, the cached delivery does not complete, and the
                        // network delivery that follows completes once the refreshed entry no
                        // longer needs a refresh.
                        boolean completed = contactsEntry == null || !contactsEntry.refreshNeeded();
                        if (completed || ContactsManager2.this.getCache().softTtl == 0) {
                            Logger2.debug("ContactsManager", "onComplete");
                            emitter.onComplete();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error can follow an already emitted cached list, so subscribers may
                        // see onNext and then onError.
                        emitter.onError(error);
                    }
                } , ContactsManager2.this.getCache().softTtl, ContactsManager2.this.getCache().ttl);
                getRequestQueue().add(request);
            }
        });
    }

    /**
     * Behaves like getContactList but emits the whole ContactsDTO, and it sets caching explicitly
     * on the request.
     */
    public Observable<ContactsDTO> getContacts(final String query, boolean mustRefresh) {
        if (mustRefresh) {
            invalidate(query, false);
        }
        return Observable.create(new ObservableOnSubscribe<ContactsDTO>() {
            @Override
            public void subscribe(final ObservableEmitter<ContactsDTO> emitter) throws Exception {
                final String url = urls.searchUri(query).toString();
                JsonRequest2<ContactsDTO> request = new JsonRequest2<>(Request.Method.GET,
                        url, ContactsDTO.class, new Response.Listener<ContactsDTO>() {
                    @Override
                    public void onResponse(ContactsDTO response) {
                        // As in getContactList, a null body is replaced by an empty result, so
                        // subscribers always receive one.
                        emitter.onNext(response != null ? response : new ContactsDTO());
                        if (response != null && response.getContact() != null) {
                            Logger2.debug("ContactsManager", "onNext " + response.getContact().size());
                        }
                        Cache.Entry contactsEntry = getRequestQueue().getCache().get(url);
                        boolean completed = contactsEntry == null || !contactsEntry.refreshNeeded();
                        if (completed || ContactsManager2.this.getCache().softTtl == 0) {
                            Logger2.debug("ContactsManager", "onComplete");
                            emitter.onComplete();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        emitter.onError(error);
                    }
                } , ContactsManager2.this.getCache().softTtl, ContactsManager2.this.getCache().ttl);
                // This turns caching on whatever JsonRequest2's default is, so the cache entry
                // checked in the listener is the one this response is stored under.
                request.setShouldCache(true);
                getRequestQueue().add(request);
            }
        });
    }

    /**
     * Only the entry keyed by the exact search URL for this query is touched, so every distinct
     * query string has its own entry. fullyInvalidate false soft-expires the entry, and true
     * expires it fully.
     */
    public void invalidate(String query, boolean fullyInvalidate) {
        Uri baseUri = urls.searchUri(query);
        if (baseUri != null) {
            getRequestQueue().getCache().invalidate(baseUri.toString(), fullyInvalidate);
        }
    }

    /**
     * Sends a PUT to the contact's URL with the fixed body bytes "add", using the platform default
     * charset.
     */
    public Observable<Object> addContact(final ContactDTO contact) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                RawBodyRequest<Object> request = new RawBodyRequest<Object>(Request.Method.PUT,
                        urls.contactUri(contact.getId()).toString(), new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        // A null query maps to the bare base URL, so only the unfiltered list
                        // entry is soft-expired. Cached filtered searches keep their data.
                        getRequestQueue().getCache().invalidate(urls.searchUri(null).toString(), false);
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        emitter.onError(error);
                    }
                } , 0, 0) {
                    @Override
                    public byte[] getBody() {
                        return "add".getBytes();
                    }
                };
                getRequestQueue().add(request);
            }
        });
    }

    /**
     * Same flow as addContact, but as a DELETE with no body.
     */
    public Observable<Object> deleteContact(final ContactDTO contact) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                RawBodyRequest<Object> request = new RawBodyRequest<Object>(Request.Method.DELETE,
                        urls.contactUri(contact.getId()).toString(), new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        getRequestQueue().getCache().invalidate(urls.searchUri(null).toString(), false);
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        emitter.onError(error);
                    }
                } , 0, 0);
                getRequestQueue().add(request);
            }
        });
    }

    /**
     * POSTs {"contactStatus": <enum constant name>}. A null response completes without a value.
     */
    public Observable<JSONObject> updateContactStatus(final String contactId, final ContactDTO.ContactStatus status) {
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(final ObservableEmitter<JSONObject> emitter) throws Exception {
                JSONObject body = new JSONObject();
                try {
                    body.put("contactStatus", status.name());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonRequest3 request = new JsonRequest3(Request.Method.POST,
                        urls.remoteContactUri(contactId).toString(), body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            emitter.onNext(response);
                        }
                        emitter.onComplete();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A response that fails to parse is treated as success and completes
                        // without onNext, the same outcome as a null response.
                        if (error instanceof ParseError) {
                            emitter.onComplete();
                        } else {
                            emitter.onError(error);
                        }
                    }
                });
                getRequestQueue().add(request);
            }
        });
    }

    /**
     * Each builder falls back to Uri.EMPTY when ContactsUris returns no base url.
     */
    private static class ContactUris {

        /**
         * Uses the update base URL, while contactUri and searchUri use the list base URL.
         */
        public Uri remoteContactUri(String contactId) {
            Uri base = ContactsUris.getContactsUpdateUrl();
            if (base == null) {
                return Uri.EMPTY;
            }
            // appendPath adds the id as one encoded segment, so id "a b" becomes ".../a%20b".
            return base.buildUpon().appendPath(contactId).build();
        }

        public Uri contactUri(String contactId) {
            Uri baseUri = baseUri();
            if (baseUri == null) {
                return Uri.EMPTY;
            }
            return baseUri.buildUpon().appendPath(contactId).build();
        }

        public Uri searchUri(String query) {
            Uri base = baseUri();
            if (base == null) {
                return Uri.EMPTY;
            }
            if (!TextUtils.isEmpty(query)) {
                // For query "jo", the result is the base URL with "?query=jo" appended, with the
                // value percent-encoded by the builder.
                return base.buildUpon().appendQueryParameter("query", query).build();
            } else {
                // A null or empty query yields the base URL itself, which is the key that
                // addContact and deleteContact soft-expire.
                return base;
            }
        }

        public Uri baseUri() {
            return ContactsUris.getContactsListUrl();
        }

    }
}
