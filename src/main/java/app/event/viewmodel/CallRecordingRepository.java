/*
 * Runs recording actions and recording-list fetches through CallRecordingsManager. applyAction
 * reports to a ResultCallback on the main thread and retries only HTTP 409 conflicts. The two list
 * methods turn each server response into a list sorted by descending duration, and each sorted
 * result also replaces the recordings field, so a later call to either list method starts its
 * stream with the latest list. loadRecordings keeps refetching on a one-second clock, while
 * fetchRecordings fetches once.
 */
package app.event.viewmodel;

import android.content.Context;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import app.recording.CallRecordingsManager;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ResultCallback;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingDTO;
import com.evrizo.mobile.android.rx.services.calls.model.CallRecordingsDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Wraps CallRecordingsManager calls for recordings. recordings is the last fetched list (empty at
 * first), emitted before a new fetch's list.
 */
public class CallRecordingRepository {

    private List<CallRecordingDTO> recordings = new ArrayList<>();
    private Context context;
    public CallRecordingRepository(Context c){
        this.context = c;
    }

    /**
     * Success means the manager's observable completed; any values it emits are ignored, and a
     * final error calls onFailure.
     */
    public void applyAction(String id, CallRecordingDTO.CallReordingActions action, ResultCallback callback){
        CallRecordingsManager.getInstance(context).setRecordingState(id, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
                        // Pairs each error with an attempt number from 1 to 5. A 409 keeps its
                        // number, while any other status or a missing response becomes 5 and so
                        // fails at once. Trace for repeated 409s: numbers 1 to 4 each wait 500 ms
                        // and resubscribe, and the fifth error gets 5 and ends the stream, giving
                        // five tries in all.
                        return throwableObservable.zipWith(Observable.range(1, 5), new BiFunction<Throwable, Integer, Integer>() {
                            @Override
                            public Integer apply(Throwable throwable, Integer integer) throws Exception {
                                int retryAttempt = 5;
                                if(throwable != null) {
                                    VolleyError error = (VolleyError) throwable;
                                    if (error != null && error.networkResponse != null) {
                                        if (error.networkResponse.statusCode == 409) {
                                            retryAttempt = integer;
                                        }
                                    }
                                }
                                return retryAttempt;
                            }
                        }).flatMap(new Function<Integer, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(Integer retryCount) throws Exception {
                                if(retryCount >= 5){
                                    // The subscriber receives a new Throwable here, not the
                                    // original VolleyError.
                                    return Observable.error(Throwable::new);
                                } else {
                                    return Observable.timer(500, TimeUnit.MILLISECONDS);
                                }
                            }
                        });
                    }
                })
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure();
                    }

                    @Override
                    public void onComplete() {
                        callback.onSuccess();
                    }
                });
    }

    /* get the recordings and then repeat every second */
    public Observable<List<CallRecordingDTO>> loadRecordings(){
        // The cached list is passed to startWith when this method is called, so a subscriber first
        // sees the list held at that moment and then each fresh result.
        return CallRecordingsManager.getInstance(context).fetchRecordings()
                .flatMap(new Function<CallRecordingsDTO, ObservableSource<List<CallRecordingDTO>>>() {
                    @Override
                    public ObservableSource<List<CallRecordingDTO>> apply(final CallRecordingsDTO response) throws Exception {
                        // Emits exactly one sorted list and then completes, so each round of the
                        // fetch ends after its single result.
                        return Observable.create(new ObservableOnSubscribe<List<CallRecordingDTO>>() {
                            @Override
                            public void subscribe(ObservableEmitter<List<CallRecordingDTO>> emitter) throws Exception {
                                emitter.onNext(recordings = sortLongestFirst(response.getCallRecordings()));
                                emitter.onComplete();
                            }
                        });

                    }
                }).repeatWhen(new Function<Observable<Object>, ObservableSource<?>>() {
                    // objectObservable, the stream of completion signals, is not used;
                    // resubscriptions come only from the interval's ticks.
                    @Override
                    public ObservableSource<?> apply(Observable<Object> objectObservable) throws Exception {
                        // Ticks at 0 and then every second, and each tick reruns the fetch.
                        return Observable.interval(0L, 1L, TimeUnit.SECONDS);
                    }
                }).startWith(recordings);
    }

    public Observable<List<CallRecordingDTO>> fetchRecordings(){
        // Same mapping as loadRecordings but without repeatWhen: the cached list, then one sorted
        // list, then completion.
        return CallRecordingsManager.getInstance(context).fetchRecordings()
                .flatMap(new Function<CallRecordingsDTO, ObservableSource<List<CallRecordingDTO>>>() {
                    @Override
                    public ObservableSource<List<CallRecordingDTO>> apply(final CallRecordingsDTO response) throws Exception {
                        return Observable.create(new ObservableOnSubscribe<List<CallRecordingDTO>>() {
                            @Override
                            public void subscribe(ObservableEmitter<List<CallRecordingDTO>> emitter) throws Exception {
                                emitter.onNext(recordings = sortLongestFirst(response.getCallRecordings()));
                                emitter.onComplete();
                            }
                        });

                    }
                }).startWith(recordings);
    }

    /**
     * Sorts the caller's list in place and returns that same list. Comparing o2 before o1 gives
     * descending duration, so durations 30, 90, 45 become 90, 45, 30. Equal durations keep their
     * order because Collections.sort is stable.
     */
    private List<CallRecordingDTO> sortLongestFirst(List<CallRecordingDTO> recordings) {
        Collections.sort(recordings, new Comparator<CallRecordingDTO>() {
            @Override
            public int compare(CallRecordingDTO o1, CallRecordingDTO o2) {
                return Integer.compare(o2.getDuration(), o1.getDuration());
            }
        });
        return recordings;
    }
}
