/*
 * Wraps the diversion-mapping endpoint in cold Observables and keeps one in-memory copy of the
 * list. An unforced getMappings with a list already held skips the network. Otherwise getMappings,
 * and every saveMappings and addMapping, goes through request, which builds a GsonRequest on each
 * subscription and adds it to the app's shared queue. Its listener updates the held list before
 * emitting: a GET or PUT reply replaces the copy, while a POST reply drops it, so the next
 * unforced getMappings asks the server again.
 */
package repository;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.rx.services.activitydiversionmapping.model.DiversionMapping;
import com.evrizo.mobile.android.rx.services.activitydiversionmapping.model.DiversionMappings;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import network.GsonRequest;
import network.RequestQueueHolder;

/**
 * The user's activity-to-number diversion mappings, under
 * ContactsUris.getActivityDiversionMappingUrl(): GET lists them as {"diversion-mapping": [...]},
 * PUT replaces the whole list and replies with it as stored, POST adds one mapping and replies
 * with it. The last list read or saved is kept, so a caller that does not force a refresh gets it
 * without a request.
 */
public class DiversionRepository {

    /**
     * Created by the first getInstance call and shared from then on.
     */
    private static DiversionRepository instance;

    /**
     * The application context, so the singleton never holds on to an Activity.
     */
    private final Context context;
    private final Gson gson = new Gson();
    /**
     * Null until the first list reply arrives, and null again after each added mapping.
     */
    private DiversionMappings mappings;

    private DiversionRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static synchronized DiversionRepository getInstance(Context context) {
        if (instance == null) {
            instance = new DiversionRepository(context);
        }
        return instance;
    }

    public Observable<DiversionMappings> getMappings(boolean forceRefresh) {
        // For example, the first getMappings(false) finds null and sends a GET; once the reply is
        // stored, a second getMappings(false) emits that same object at once.
        if (!forceRefresh && mappings != null) {
            return Observable.just(mappings);
        }
        return request(Request.Method.GET, null, DiversionMappings.class);
    }

    public Observable<DiversionMappings> saveMappings(DiversionMappings data) {
        return request(Request.Method.PUT, gson.toJson(data), DiversionMappings.class);
    }

    public Observable<DiversionMapping> addMapping(DiversionMapping mapping) {
        return request(Request.Method.POST, gson.toJson(mapping), DiversionMapping.class);
    }

    private <T> Observable<T> request(final int method, final String body, final Class<T> clazz) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(final ObservableEmitter<T> emitter) throws Exception {
                GsonRequest<T> request = new GsonRequest<T>(method,
                        ContactsUris.getActivityDiversionMappingUrl().toString(), clazz,
                        new Response.Listener<T>() {
                            @Override
                            public void onResponse(T response) {
                                // request is generic, so the reply's type decides how the held
                                // list changes.
                                if (response instanceof DiversionMappings) {
                                    mappings = (DiversionMappings) response;
                                } else if (response instanceof DiversionMapping) {
                                    // The server's list now has one more entry than the held copy,
                                    // so the copy is discarded rather than merged.
                                    mappings = null;
                                }
                                emitter.onNext(response);
                                emitter.onComplete();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                emitter.onError(error);
                            }
                        }) {
                    @Override
                    public byte[] getBody() {
                        // GET passes a null body, so no body is sent.
                        return body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
                    }
                };
                // Set for every method, including the bodiless GET.
                request.setContentType("application/json; charset=utf-8");
                RequestQueueHolder.getInstance(context).add(request);
            }
        });
    }
}
