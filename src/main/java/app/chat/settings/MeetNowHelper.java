/*
 * Creates a calendar event for an immediate meeting, obtains a meet id for it and hands that id to
 * MeetNowCallback while a progress dialog is shown. The chain runs createEvent, then
 * startMeetForEvent, which stores the created event in eventView and either reuses the event's
 * meet id or requests a web meet, then joinWebMeet, which falls back to re-reading the event when
 * the response carries no id. eventView and progressDialog live on the single shared instance and
 * are overwritten by each startMeet call, and both MeetNowCallback and RetryCallback read
 * eventView after the chain emits.
 */
package app.chat.settings;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.EventParticipant;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;
import com.evrizo.mobile.android.rx.services.events.model.WebMeet;
import com.evrizo.mobile.android.rx.services.events.model.WebMeetData;
import com.evrizo.mobile.android.rx.services.events.model.error.EventError;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import api.ApiClient;
import app.events.EventUtils;
import logging.Logger2;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class MeetNowHelper {
    /**
     * Set in startMeetForEvent once the event exists; read afterwards by the fallback in
     * joinWebMeet, by MeetNowCallback and by RetryCallback, so it holds the event of the latest
     * chain to reach that step.
     */
    EventView eventView;

    private static MeetNowHelper INSTANCE;

    private ProgressDialog progressDialog;

    private MeetNowHelper() {
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static MeetNowHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MeetNowHelper();
        }

        return INSTANCE;
    }

    public void startMeet(String binderId, String name, List<EventParticipant> participants,
                          MainFragmentActivity activity, BelrazoHelper.JoinCallback joinCallback) {

        // A fresh dialog bound to the given activity replaces any earlier one before it is shown,
        // because showProgress always works on the current dialog.
        progressDialog = new ProgressDialog(activity);
        showProgress(true, activity.getString(com.evrizo.mobile.android.R.string.starting_meet));
        // Network work subscribes on the io scheduler and results are observed on the main thread,
        // so the UI calls in MeetNowCallback run there.
        joinWebMeet(binderId, name, participants).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MeetNowCallback(this, activity, joinCallback));
    }

    /**
     * Posts to the main thread because Android dialogs must be touched there; requires startMeet
     * to have created progressDialog first. The message is set even when the dialog is being
     * dismissed.
     */
    final void showProgress(boolean show, String message) {
        EvrizoApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
                if (show) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Reduces the WebMeet to a single meet id: with an id present it emits that id once and
     * completes; otherwise it delegates to fetchMeetIdFromEvent with the event id from eventView,
     * which startMeetForEvent has already set by the time this function runs.
     */
    private Observable<String> joinWebMeet(String binderId, String name,
                                    List<EventParticipant> participants) {
        return startMeetForEvent(binderId, name, participants).flatMap(new Function<WebMeet, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(WebMeet meet) throws Exception {
                if (meet.data != null && meet.data.meet_id != null) {

                    String meetId = meet.data.meet_id;
                    return Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                            Logger2.info("EventMeetNowHelper", "joinWebMeet meetid : " + meetId);
                            emitter.onNext(meetId);
                            emitter.onComplete();
                        }
                    });
                }

                // No meet id in the response: read it back from the created event
                return fetchMeetIdFromEvent(eventView.getEventId());
            }
        });
    }

    private Observable<WebMeet> startMeetForEvent(String binderId, String name,
                                           List<EventParticipant> participants) {
        return createEventForMeet(binderId, name, participants).flatMap(new Function<Event, ObservableSource<WebMeet>>() {
            @Override
            public ObservableSource<WebMeet> apply(Event event) throws Exception {
                // Must happen before the meet id is resolved, because the fallback in joinWebMeet
                // and both callbacks read eventView.
                eventView = EventUtils.createEventView(event);
                // If the server already attached a meet id to the new event, it is wrapped in a
                // WebMeet locally instead of requesting one, so the next step sees the same shape
                // on both paths.
                if (TextUtils.isEmpty(event.getBelrazoMeetId())) {
                    // The web meet request is keyed by the event's numeric id rendered as a
                    // string.
                    return startWebMeet(String.valueOf(event.getId()));
                }
                return Observable.just(new WebMeet(new WebMeetData(event.getBelrazoMeetId())));
            }
        });
    }

    private Observable<Event> createEvent(List<EventParticipant> participants, String binderId,
                                        String name) {
        return Observable.create(new ObservableOnSubscribe<Event>() {
            @Override
            public void subscribe( final ObservableEmitter<Event> emitter) throws Exception {
                Logger2.info("EventMeetNowHelper", "Sub" + participants.size() + " , binderId : " + binderId);

                // Start is five minutes from now truncated to the whole minute, and end is one
                // hour after start: at 10:02:37 the event runs from 10:07:00 to 11:07:00 in the
                // device's default time zone.
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.MINUTE, 5);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(startCalendar.getTime());
                endCalendar.add(Calendar.HOUR, 1);
                Event event = new Event();
                event.setStartDateTime(DateFormatter.format(startCalendar.getTime()));
                event.setEndDateTime(DateFormatter.format(endCalendar.getTime()));
                event.setTimeZone(TimeZone.getDefault().getID());
                // An empty or null binder id leaves the event without a binder rather than storing
                // an empty value.
                if (!TextUtils.isEmpty(binderId)) {
                    event.setBelrazoBinderId(binderId);
                }
                event.setName(name);
                // Fixed scheduling options for an instant meeting: SMS five minutes ahead,
                // reminder at zero minutes, and no recurrence.
                event.setMinutesBeforeMeetingSMS(5);
                event.setMinutesBeforeMeetingReminder(0);
                event.setRecurringType(RecurringType.NONE);
                // Participants are appended to the event's own participant list, so they must all
                // be added before the event is serialized below.
                for (EventParticipant participant : participants) {
                    Logger2.debug("Parts", participant.toString());
                    event.getEventParticipants().add(participant);
                }
                String eventData = event.toJson();

                // The inner request's callbacks are relayed to the outer emitter, so the outer
                // stream emits the parsed event and then completes or errors with the request's
                // outcome; the 30-second timeout covers the whole request.
                ApiClient.getInstance(EvrizoApplication.getInstance()).createEvent(eventData)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(new Observer<JSONObject>() {
                            @Override
                            public void onComplete() {
                                Logger2.info("EventMeetNowHelper", "createEvent onComplete()");
                                emitter.onComplete();

                            }

                            @Override
                            public void onError( Throwable error) {
                                // A parsed server error is only logged; the original throwable is
                                // what reaches the outer emitter.
                                EventError eventError = ApiClient.getInstance(EvrizoApplication.getInstance())
                                        .parseEventError((VolleyError) error);
                                if (eventError != null) {
                                    Logger2.info("EventMeetNowHelper", "startNewConference2 conference creation eventError : " + eventError.toString());
                                }

                                Logger2.info("EventMeetNowHelper", "startNewConference2 conference creation failed : " + error.getMessage());
                                // This error ends the whole chain and arrives at
                                // MeetNowCallback.onError, which hides the progress dialog and
                                // reports failure.
                                emitter.onError(error);
                            }

                            @Override
                            public void onNext( JSONObject object) {
                                Logger2.info("EventMeetNowHelper", "startNewConference2 conference created : " + object);
                                // The response is re-parsed from its string form into an Event for
                                // startMeetForEvent.
                                emitter.onNext(Event.fromJson(object.toString()));
                            }


                            @Override
                            public void onSubscribe( Disposable disposable) {
                                Logger2.info("EventMeetNowHelper", "createEvent onSubscribe()");
                            }
                        });
            }
        }).timeout(30, TimeUnit.SECONDS);
    }

    /**
     * Waits two seconds on the main thread before requesting the event, then emits the event's
     * meet id. A null event produces no item, so this stream can complete without an id, and the
     * 30-second timeout includes the two-second wait.
     */
    private Observable<String> fetchMeetIdFromEvent(final String eventId) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The request subscribes and delivers on the io scheduler, so the delayed
                        // main-thread runnable only starts it.
                        ApiClient.getInstance(EvrizoApplication.getInstance()).getEvent(eventId).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<Event>() {
                            @Override
                            public void onSubscribe( Disposable disposable) {
                                Logger2.info("EventMeetNowHelper", "getMeetIdFromEvent onSubscribe()");
                            }

                            @Override
                            public void onNext( Event event) {
                                Logger2.info("EventMeetNowHelper", "getMeetIdFromEvent conference created : " + event);
                                if (event != null) {
                                    Logger2.info("EventMeetNowHelper", "Meet id from event : " + event.getBelrazoMeetId());
                                    emitter.onNext(event.getBelrazoMeetId());
                                }
                            }

                            @Override
                            public void onError( Throwable error) {
                                Logger2.info("EventMeetNowHelper", "getMeetIdFromEvent conference creation failed : " + error.getMessage());
                                emitter.onError(error);
                            }

                            @Override
                            public void onComplete() {
                                Logger2.info("EventMeetNowHelper", "getMeetIdFromEvent onComplete()");
                                emitter.onComplete();
                            }
                        });
                    }
                }, 2000);
            }
        }).timeout(30, TimeUnit.SECONDS);
    }

    /**
     * Requests a web meet for the event id and relays each callback to the outer emitter,
     * delivering on the main thread; the outer stream errors if nothing finishes within 30
     * seconds.
     */
    private Observable<WebMeet> startWebMeet(String eventId) {
        return Observable.create(new ObservableOnSubscribe<WebMeet>() {
            @Override
            public void subscribe( final ObservableEmitter<WebMeet> emitter) throws Exception {
                ApiClient.getInstance(EvrizoApplication.getInstance()).getWebMeet(eventId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WebMeet>() {
                    @Override
                    public void onNext( WebMeet webMeet) {
                        Logger2.info("EventMeetNowHelper", "startWebMeet onNext() : " + webMeet.code);
                        emitter.onNext(webMeet);
                    }

                    @Override
                    public void onError( Throwable error) {
                        Logger2.debug("EventMeetNowHelper", "startWebMeet onNext() : " + error.getMessage());
                        emitter.onError(error);
                    }

                    @Override
                    public void onComplete() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }
                });
            }
        }).timeout(30L, TimeUnit.SECONDS);
    }

    /**
     * The argument order differs from createEvent.
     */
    private Observable<Event> createEventForMeet(String binderId, String name, List<EventParticipant> participants) {
        return createEvent(participants, binderId, name);
    }
}
