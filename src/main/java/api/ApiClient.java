package api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.EventsList;
import com.evrizo.mobile.android.rx.services.events.model.WebMeet;
import com.evrizo.mobile.android.rx.services.events.model.error.EventError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import network.GsonRequest;
import network.JsonRequest3;
import network.RequestQueueHolder;
import network.TextRequest;

/**
 * REST client of the events (enhanced conferences) API. Every call returns a cold Observable that
 * sends one Volley request when subscribed and emits the reply once, then completes; a failed
 * request is reported as its VolleyError.
 * Paths: events under ContactsUris.getEventUrl() ("/api/event/v1/"), with "/{id}" (GET, PUT, DELETE),
 * "/{id}/webmeet" and "/firstdayofweek"; ad hoc conferences under ContactsUris.getConferenceUrl().
 */
public class ApiClient {

    private static ApiClient instance;

    private final Context context;
    private final Gson gson = new Gson();

    private ApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * The current user's events.
     */
    public Observable<EventsList> getEventsList() {
        return get(ContactsUris.getEventUrl(), EventsList.class);
    }

    public Observable<Event> getEvent(String eventId) {
        return get(eventUrl(eventId), Event.class);
    }

    /**
     * POSTs the event JSON; emits the created event as the server returns it.
     */
    public Observable<JSONObject> createEvent(final String eventJson) {
        return sendEvent(Request.Method.POST, ContactsUris.getEventUrl(), eventJson);
    }

    /**
     * PUTs the edited event's JSON to the event's path; emits the event as the server returns it.
     */
    public Observable<JSONObject> updateEvent(String eventId, String eventJson) {
        return sendEvent(Request.Method.PUT, eventUrl(eventId), eventJson);
    }

    private Observable<JSONObject> sendEvent(final int method, final Uri uri, final String eventJson) {
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(final ObservableEmitter<JSONObject> emitter) throws Exception {
                JsonRequest3 request = new JsonRequest3(method, uri.toString(),
                        new JSONObject(eventJson), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                }, errorListener(emitter));
                RequestQueueHolder.getInstance(context).add(request);
            }
        });
    }

    /**
     * Emits the reply text, or "" when the server sends no body.
     */
    public Observable<Object> deleteEvent(String eventId) {
        return send(Request.Method.DELETE, eventUrl(eventId), null);
    }

    /**
     * The web meeting of the event; its data carries the meet id.
     */
    public Observable<WebMeet> getWebMeet(String eventId) {
        return get(webMeetUrl(eventId), WebMeet.class);
    }

    /**
     * Starts the event's web meeting for the given participant; the reply is the user's events
     * list with the meet id filled in.
     */
    public Observable<EventsList> startWebMeet(String eventId, String userAddress) {
        final Uri uri = webMeetUrl(eventId).buildUpon().appendQueryParameter("participant", userAddress).build();
        return Observable.create(new ObservableOnSubscribe<EventsList>() {
            @Override
            public void subscribe(final ObservableEmitter<EventsList> emitter) throws Exception {
                GsonRequest<EventsList> request = new GsonRequest<>(Request.Method.POST, uri.toString(),
                        EventsList.class, new Response.Listener<EventsList>() {
                    @Override
                    public void onResponse(EventsList response) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                }, errorListener(emitter));
                RequestQueueHolder.getInstance(context).add(request);
            }
        });
    }

    /**
     * The organisation's first day of the week as a day code ("MO", "SU", ...), read from
     * {"firstDayOfWeek": code}; "" when the reply has none.
     */
    public Observable<Object> fetchFirstDayOfWeek() {
        final Uri uri = ContactsUris.getEventUrl().buildUpon().appendPath("firstdayofweek").build();
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                JsonRequest3 request = new JsonRequest3(Request.Method.GET, uri.toString(), null,
                        new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        emitter.onNext(response.optString("firstDayOfWeek", ""));
                        emitter.onComplete();
                    }
                }, errorListener(emitter));
                RequestQueueHolder.getInstance(context).add(request);
            }
        });
    }

    /**
     * True when the server offers the events API (its list answers), false when it answers 404.
     * Any other failure is an error.
     */
    public Observable<Boolean> fetchConferenceEnhanced() {
        final Uri uri = ContactsUris.getEventUrl();
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                TextRequest request = new TextRequest(Request.Method.GET, uri.toString(),
                        new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                            emitter.onNext(false);
                            emitter.onComplete();
                        } else {
                            emitter.onError(error);
                        }
                    }
                });
                RequestQueueHolder.getInstance(context).add(request);
            }
        });
    }

    /**
     * Asks the server to start an ad hoc conference for the room (an event id) and call the user
     * in. answerPlace and phoneNumber say where to call; null leaves it to the server.
     */
    public Observable<Object> createConference(String roomId, String answerPlace, String phoneNumber, boolean video) {
        final Uri uri = ContactsUris.getConferenceUrl().buildUpon().appendPath(roomId).build();
        JSONObject body = new JSONObject();
        try {
            body.put("answerPlace", answerPlace);
            body.put("phoneNumber", phoneNumber);
            body.put("video", video);
        } catch (JSONException e) {
            return Observable.error(e);
        }
        return send(Request.Method.POST, uri, body.toString());
    }

    /**
     * The server's field errors and warnings from a failed event request, or null when the reply
     * has none.
     */
    public EventError parseEventError(VolleyError error) {
        String body = RequestQueueHolder.parseErrorBody(error);
        if (body.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(body, EventError.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private Uri eventUrl(String eventId) {
        return ContactsUris.getEventUrl().buildUpon().appendPath(eventId).build();
    }

    private Uri webMeetUrl(String eventId) {
        return eventUrl(eventId).buildUpon().appendPath("webmeet").build();
    }

    private <T> Observable<T> get(final Uri uri, final Class<T> clazz) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(final ObservableEmitter<T> emitter) throws Exception {
                GsonRequest<T> request = new GsonRequest<>(Request.Method.GET, uri.toString(), clazz,
                        new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                }, errorListener(emitter));
                RequestQueueHolder.getInstance(context).add(request);
            }
        });
    }

    private Observable<Object> send(final int method, final Uri uri, final String body) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                TextRequest request = new TextRequest(method, uri.toString(), body, null,
                        new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        emitter.onNext(response != null ? response : "");
                        emitter.onComplete();
                    }
                }, errorListener(emitter));
                RequestQueueHolder.getInstance(context).add(request);
            }
        });
    }

    private static Response.ErrorListener errorListener(final ObservableEmitter<?> emitter) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                emitter.onError(error);
            }
        };
    }
}
