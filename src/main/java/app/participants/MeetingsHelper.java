/*
 * Deletes the meetings tied to a chat that the current user organized and that have not yet begun.
 * Settings choose one of two back ends. With the conference feature on, it lists conferences
 * through the engine's conference service and deletes each match by id. Otherwise, with the
 * enhanced feature on, it fetches the events list from the API client and deletes matching events.
 * All calls are asynchronous fire-and-forget, and the outcomes are at most logged.
 */
package app.participants;

import android.text.TextUtils;

import com.belrazo.sdk.chat.model.Chat;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.EventsList;

import java.util.List;

import api.ApiClient;
import logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class MeetingsHelper {
    
    public void removeMeetings(Chat chat){
        // Both feature flags default to false, so with neither set the method does nothing.
        final boolean hasFeatureConference = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConference, false);
        final boolean hasFeatureEnhanced = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false);

            // The conference flag is checked first, so with both flags on only the
            // conference-service path runs.
            if (hasFeatureConference) {
                EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().getConferences(new AsyncCompletion<List<Conference>>() {
                    @Override
                    public void onSuccess(AsyncResult<List<Conference>> result) {
                        List<Conference> conferences = result.getResult();

                        for (final Conference conference : conferences) {
                            // Only conferences whose binder id is non-empty and equal to the chat
                            // id are considered.
                            if (!TextUtils.isEmpty(conference.getBinderId()) && conference.getBinderId().equals(chat.getId())) {

                                // A conference is deleted only if the user owns it, meaning the
                                // organizer id matches the user address from settings.
                                if (conference.getOrganizer().getId().equals(AppSettings.getInstance().getUserAddress())) {

                                    // Only meetings whose start time in milliseconds is later than
                                    // now are deleted, so meetings already under way or past are
                                    // kept.
                                    if (conference.getStartTime().getTime() > System.currentTimeMillis()) {
                                        // A separate asynchronous delete is issued for each
                                        // matching conference, and each result is only written to
                                        // the log.
                                        EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().deleteConference(conference.getId(), new AsyncCompletion<Void>() {
                                            @Override
                                            public void onSuccess(AsyncResult<Void> result) {
                                                Logger2.log("EvrizoMeetingsHelper", "removed " + conference.getBinderId());
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                                Logger2.log("EvrizoMeetingsHelper", "Failed to delete " + conference.getId());
                                            }
                                        });
                                    }

                                }

                            }
                        }

                    }

                    // If the conference list can't be fetched, nothing is deleted and nothing is
                    // reported.
                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            } else if (hasFeatureEnhanced) {
                // The events list is fetched on the IO scheduler and delivered on the main thread,
                // where the loop below runs.
                ApiClient.getInstance(EvrizoApplication.getInstance()).getEventsList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<EventsList>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(EventsList eventsList) {
                        List<Event> events = eventsList.getEvents();
                        for (Event event : events) {
                            // TextUtils.equals tolerates a null on either side, so the empty check
                            // is what excludes events that have no binder id.
                            if (!TextUtils.isEmpty(event.getBelrazoBinderId()) && TextUtils.equals(event.getBelrazoBinderId(), chat.getId())) {
                                // An event that carries a meet id is skipped, even if the user
                                // organized it.
                                boolean hasMeetID = (!TextUtils.isEmpty(event.getBelrazoMeetId())) ? true : false;
                                if((TextUtils.equals(event.getOrganizer().getId(), AppSettings.getInstance().getUserAddress())) && !hasMeetID ){
                                    // Each delete is both subscribed and observed on the IO
                                    // scheduler, and its result and any error are discarded.
                                    ApiClient.getInstance(EvrizoApplication.getInstance()).deleteEvent(String.valueOf(event.getId())).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                                            .subscribe(new Observer<Object>() {
                                                @Override
                                                public void onSubscribe(Disposable d) {

                                                }

                                                @Override
                                                public void onComplete() {

                                                }

                                                @Override
                                                public void onNext(Object res) {

                                                }

                                                @Override
                                                public void onError(Throwable e) {

                                                }
                                            });
                                }

                            }
                        }
                    }

                    // A failed events fetch is ignored, so no event is deleted.
                    @Override
                    public void onError(Throwable e) {

                    }
                });


            }
        }
}
