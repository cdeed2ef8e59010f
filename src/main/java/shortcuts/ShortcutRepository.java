/*
 * Sends the user's presence-shortcut calls through the app's shared Volley queue. getShortcuts and
 * write map replies to shortcut DTOs with GsonRequest, while deleteShortcut uses TextRequest
 * because its reply is plain text. Each subscription builds a fresh request, so subscribing twice
 * sends two. The listener and errorListener helpers bridge the Volley callbacks into the emitter.
 */
package shortcuts;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutDTO;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutsDTO;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import network.GsonRequest;
import network.RawBodyRequest;
import network.RequestQueueHolder;
import network.TextRequest;

/**
 * The user's presence shortcuts on the server, under ContactsUris.getPresenceShortcutUrl(): GET
 * lists them as {"presenceShortcut": [...]}, POST adds one, PUT .../{id} replaces one (both reply
 * with the shortcut as stored), DELETE .../{id} removes one. Each call is a cold Observable that
 * sends its request when subscribed, emits the reply once and completes, or fails with the
 * VolleyError.
 */
public class ShortcutRepository {

    /**
     * Created lazily by getInstance and shared afterwards.
     */
    private static ShortcutRepository instance;

    /**
     * Application context, so the singleton keeps no Activity alive.
     */
    private final Context context;

    private ShortcutRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context matters only on the first call.
     */
    public static synchronized ShortcutRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ShortcutRepository(context);
        }
        return instance;
    }

    public Observable<ShortcutsDTO> getShortcuts() {
        return Observable.create(new ObservableOnSubscribe<ShortcutsDTO>() {
            @Override
            public void subscribe(ObservableEmitter<ShortcutsDTO> emitter) throws Exception {
                // No getBody override, so the GET goes out without a body.
                queue(new GsonRequest<>(Request.Method.GET, ContactsUris.getPresenceShortcutUrl().toString(),
                        ShortcutsDTO.class, listener(emitter), errorListener(emitter)));
            }
        });
    }

    public Observable<ShortcutDTO> createShortcut(ShortcutDTO shortcut) {
        // Creation posts to the collection URI itself, while update and delete address the
        // shortcut's own URI.
        return write(Request.Method.POST, ContactsUris.getPresenceShortcutUrl(), shortcut);
    }

    public Observable<ShortcutDTO> updateShortcut(ShortcutDTO shortcut) {
        // The shortcut's id picks the target URI; the body still carries the whole shortcut.
        return write(Request.Method.PUT, shortcutUri(shortcut.getId()), shortcut);
    }

    /**
     * Emits the reply text ("" when empty).
     */
    public Observable<Object> deleteShortcut(final String id) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                // The short TextRequest constructor passes no body and no extra headers.
                queue(new TextRequest(Request.Method.DELETE, shortcutUri(id).toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // RxJava 2 rejects null in onNext, so a missing reply becomes an
                                // empty string.
                                emitter.onNext(response != null ? response : "");
                                emitter.onComplete();
                            }
                        }, errorListener(emitter)));
            }
        });
    }

    private Observable<ShortcutDTO> write(final int method, final Uri uri, final ShortcutDTO shortcut) {
        return Observable.create(new ObservableOnSubscribe<ShortcutDTO>() {
            @Override
            public void subscribe(ObservableEmitter<ShortcutDTO> emitter) throws Exception {
                // Serialised at subscribe time, so changes made to the shortcut before subscribing
                // are included.
                final String body = shortcut.toJson();
                GsonRequest<ShortcutDTO> request = new GsonRequest<ShortcutDTO>(method, uri.toString(),
                        ShortcutDTO.class, listener(emitter), errorListener(emitter)) {
                    @Override
                    public byte[] getBody() {
                        return body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    }
                };
                // Declares the JSON body, since GsonRequest is not told the type otherwise.
                request.setContentType("application/json; charset=utf-8");
                queue(request);
            }
        });
    }

    private Uri shortcutUri(String id) {
        return ContactsUris.getPresenceShortcutUrl().buildUpon().appendPath(id).build();
    }

    /**
     * Takes any RawBodyRequest, so both GsonRequest and TextRequest share this path to the queue.
     */
    private void queue(RawBodyRequest<?> request) {
        RequestQueueHolder.getInstance(context).add(request);
    }

    /**
     * Generic so one helper serves the list, single-shortcut and delete replies alike: one onNext,
     * then onComplete.
     */
    private static <T> Response.Listener<T> listener(final ObservableEmitter<T> emitter) {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                emitter.onNext(response);
                emitter.onComplete();
            }
        };
    }

    private static Response.ErrorListener errorListener(final ObservableEmitter<?> emitter) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Passes the VolleyError itself, so subscribers can read its network response and
                // status.
                emitter.onError(error);
            }
        };
    }
}
