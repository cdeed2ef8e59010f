/*
 * Fetches the user configuration as a UserconfigDTO through a Volley GET request wrapped in an
 * RxJava Observable. A single shared instance is built lazily, with default credentials, cache
 * settings and the shared request queue. Each subscription enqueues one request. Its URL is the
 * mobile config URL plus a lang parameter, and its headers carry app info and a comma-separated
 * list of supported Feature names. The listener pushes every response downstream but completes
 * only in the cache cases it checks, so a subscriber must expect more than one value.
 */
package app.config;

import app.net.CacheSettings;
import app.net.Credentials;
import app.net.DefaultCredentials;
import app.net.SessionHolder;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.configuration.model.UserconfigDTO;

import java.util.Map;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import network.CachePolicy;
import network.JsonRequest2;
import network.RequestQueueHolder;

public class ConfigService extends SessionHolder {

    /**
     * Header that carries the comma-separated Feature names built in getHeaders.
     */
    private static String SUPPORTED_HEADER = "X-Evrizo-Supported";
    /**
     * Header that carries the app info string from DateFormatter.
     */
    private static String APP_INFO_HEADER = "Evrizo-App-Info";
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static ConfigService instance;

    /**
     * Constant names go on the wire through name(), so renaming a constant changes the header
     * value the server receives.
     */
    public enum Feature {
        commLog,
        mobileTransferType,
        acdAttendantGroups,
        mobileVoIP,
        scheduledPresence,
        presenceUntilNextWorkingDay,
        availabilityOverride,
        diversion,
        activityDiversion,
        contactStatus,
        conference,
        federatedQueues,
        directoryFields,
        httpInitiatedTransfer,
        contactScheduledPresence,
        collaboration,
        cyriTecCollaboration,
        outboundCallerId,
        groupsCallLog,
        groupsCallLogv2,
        downloadVoiceMail,
        groups,
        mobileVoIPSettings};

    /**
     * Builds the URL again on every call, so a language change shows up in the next request and in
     * the next cache lookup.
     */
    private UrlBuilder urlBuilder = new UrlBuilder();

    public ConfigService(Credentials credentials, CachePolicy cachePolicy, RequestQueue requestQueue) {
        super(credentials, cachePolicy, requestQueue);
    }

    /**
     * The context is used only on the first call, to reach the request queue. Later calls ignore
     * it and return the same instance.
     */
    public static ConfigService getInstance(Context context) {
        if (instance == null){
            instance = new ConfigService(new DefaultCredentials(), new CacheSettings(), RequestQueueHolder.getInstance(context).getRequestQueue());
        }
        return instance;
    }

    /**
     * The Observable is cold: nothing is sent until subscription, and each subscription enqueues
     * its own request.
     */
    public Observable<UserconfigDTO> fetchUserConfig() {
        return Observable.create(new ObservableOnSubscribe<UserconfigDTO>() {
            @Override
            public void subscribe(final ObservableEmitter<UserconfigDTO> emitter) throws Exception {
                // The URL is rebuilt here and in the listener, so both see the current language.
                JsonRequest2 request = new JsonRequest2<UserconfigDTO>(Request.Method.GET, urlBuilder.getUrl().toString(),
                        UserconfigDTO.class, new Response.Listener<UserconfigDTO>() {
                            @Override
                            public void onResponse(UserconfigDTO response) {
                                // Emitted before any completion check, so a cached response and a
                                // later refreshed one can both reach the subscriber.
                                emitter.onNext(response);

                                // complete when the cached entry needs no refresh or is refreshed on every use
                                if (getRequestQueue().getCache().get(urlBuilder.getUrl().toString()) != null) {
                                    // The cache lookup uses the same URL string as the request. If
                                    // no entry exists, the stream neither completes nor errors
                                    // here. For an entry with refreshNeeded false it completes.
                                    // For a stale entry it completes only when softTtl is 0. With
                                    // a non-zero softTtl it stays open for another response.
                                    if (getRequestQueue().getCache().get(urlBuilder.getUrl().toString()).refreshNeeded() == false) {
                                        emitter.onComplete();
                                    } else if (getCache().softTtl == 0) {
                                        emitter.onComplete();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any Volley failure ends the stream with that error, so no
                                // onComplete follows.
                                emitter.onError(error);
                            }
                        }, getCache().softTtl, getCache().ttl) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Starts from the parent's headers, such as credentials from the session,
                        // and adds the two app headers to them.
                        Map<String, String> headers = super.getHeaders();
                        headers.put(ConfigService.APP_INFO_HEADER, DateFormatter.getAppInfo(EvrizoApplication.getInstance()));
                        // The value has commas and no spaces. A constant added to Feature is not
                        // sent until it is appended here.
                        headers.put(ConfigService.SUPPORTED_HEADER, Feature.mobileVoIP.name() + ","
                                + Feature.scheduledPresence.name() + ","
                                + Feature.scheduledPresence.name() + ","
                                + Feature.acdAttendantGroups.name() + ","
                                + Feature.commLog.name() + ","
                                + Feature.directoryFields.name() + ","
                                + Feature.mobileTransferType.name() + ","
                                + Feature.presenceUntilNextWorkingDay.name() + ","
                                + Feature.availabilityOverride.name() + ","
                                + Feature.diversion.name() + ","
                                + Feature.activityDiversion.name() + ","
                                + Feature.contactStatus.name() + ","
                                + Feature.conference.name() + ","
                                + Feature.federatedQueues.name() + ","
                                + Feature.httpInitiatedTransfer.name() + ","
                                + Feature.contactScheduledPresence.name() + ","
                                + Feature.collaboration.name() + ","
                                + Feature.cyriTecCollaboration.name() + ","
                                + Feature.outboundCallerId.name() + ","
                                + Feature.groupsCallLog.name() +  ","
                                + Feature.downloadVoiceMail.name() + ","
                                + Feature.groupsCallLogv2.name() + ","
                                + Feature.groups.name() + ","
                                + Feature.mobileVoIPSettings.name()
                                );
                        return headers;
                    }
                };
                // Enqueueing starts the request; the listeners above run later, when Volley
                // delivers a result.
                getRequestQueue().add(request);
            }
        });
    }

    private class UrlBuilder {
        /**
         * Returns Uri.EMPTY when no config URL is set, so the request and cache key become an
         * empty string. Otherwise, for language "en" the base URL gains the query lang=en.
         */
        public Uri getUrl() {
            Uri url = ContactsUris.getMobileConfigUrl();
            if (url == null) {
                return Uri.EMPTY;
            }
            url = url.buildUpon().appendQueryParameter("lang", DateFormatter.getLanguage()).build();
            return url;
        }
    }
}
