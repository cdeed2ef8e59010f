/*
 * Loads the signed-in user's collaboration credentials over HTTP through one shared instance that
 * keeps the application context for the request queue. A fetch either fails at once when no
 * account URL exists, or queues a GET whose reply is stored first and then passed on. Failures
 * reach the listener as a status code and the parsed error body.
 */
package collaboration;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.BelrazoCredentialsManager;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.belrazo.model.BelrazoCredentialsDTO;

import logging.Logger2;
import network.GsonRequest;
import network.RequestQueueHolder;

/**
 * Fetches the user's collaboration (chat and meet) credentials from
 * ContactsUris.getCollaborationUrl(): GET replies with a BelrazoCredentialsDTO as JSON. Fresh
 * credentials are stored through BelrazoCredentialsManager before the listener hears of them.
 */
public class CollaborationService {

    /**
     * Created lazily on the first getInstance call and reused afterwards, so later context
     * arguments are ignored.
     */
    private static CollaborationService instance;

    private final Context context;

    public static CollaborationService getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived instance does not hold on to an
            // activity.
            instance = new CollaborationService(context.getApplicationContext());
        }
        return instance;
    }

    private CollaborationService(Context context) {
        this.context = context;
    }

    /**
     * The listener gets exactly one callback per call: loaded or failed.
     */
    public void fetchCredentials(final BelrazoCredentialsManager.BelrazoCredentialsListener listener) {
        Uri url = ContactsUris.getCollaborationUrl();
        if (url == null) {
            // This failure is reported synchronously, before any request is made, with the code
            // -1.
            listener.onCredentialsFailed(-1, "not signed in");
            return;
        }
        GsonRequest<BelrazoCredentialsDTO> request = new GsonRequest<>(Request.Method.GET, url.toString(),
                BelrazoCredentialsDTO.class, new Response.Listener<BelrazoCredentialsDTO>() {
            @Override
            public void onResponse(BelrazoCredentialsDTO response) {
                // Saving before notifying means the listener can already read the new credentials
                // from the manager.
                BelrazoCredentialsManager.getInstance().saveCredentials(response);
                listener.onCredentialsLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When no HTTP response arrived, the code falls back to -1, the same value as the
                // not-signed-in case.
                int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                Logger2.info("CollaborationService", "fetching credentials failed: " + code);
                listener.onCredentialsFailed(code, RequestQueueHolder.parseErrorBody(error));
            }
        });
        // The request is sent through the queue held for the application context captured at
        // creation.
        RequestQueueHolder.getInstance(context).add(request);
    }
}
