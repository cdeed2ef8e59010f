/*
 * Sends CTI call actions on an IO scheduler, retries them on HTTP 409 responses, and reports the
 * outcome to a RecordingCallback. Each subscription is added to disposables, which onCleared
 * clears, so pending requests and retry timers stop with the view model.
 */
package com.evrizo.mobile.android.ui.fragments

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.android.volley.VolleyError
import com.evrizo.mobile.android.RecordingCallback
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import ui.recording.CtiApiClient
import java.util.concurrent.TimeUnit

class CtiRecordingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Together these make Observable.range emit attempt numbers 1 to 5, one paired with each
     * error.
     */
    private val maxAttempts = 5
    private val firstAttempt = 1
    private val disposables = CompositeDisposable()

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
    fun submitAction(callId: String, action: String, stateToken: String, requestListener: RecordingCallback) {
        val api = CtiApiClient.getInstance(getApplication())
        // Each error is paired with the next attempt number. A non-409 error maps to maxAttempts
        // and fails at once, while a 409 on attempts 1 to 4 waits 500 ms and resubscribes.
        // Example: two 409s then success give two waits and onSuccess; a fifth 409 gives
        // onFailure.
        api.sendCallAction(callId, action, stateToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen { f: Observable<Throwable> ->
                f.zipWith(
                    Observable.range(
                        firstAttempt, maxAttempts
                    ),
                    BiFunction<Throwable, Int, Int> { obj: Throwable?, e: Int ->
                        val error = obj as VolleyError?
                        // only a 409 response is retried, anything else ends the retries
                        if (error == null || error.networkResponse == null || error.networkResponse.statusCode != 409) {
                            maxAttempts
                        } else e
                    }
                ).flatMap { maxTries: Int ->
                    if (maxTries >= maxAttempts) {
                        // The listener receives only onFailure, so this bare Throwable carries no
                        // cause and the original error does not reach it.
                        Observable.error<Long> { createException() }
                    } else {
                        Observable.timer(500, TimeUnit.MILLISECONDS)
                    }
                }
            }
            .doOnSubscribe { d: Disposable -> disposables.add(d) }
            .subscribe(ActionObserver(requestListener))
    }

    private fun createException(): Throwable {
        return Throwable()
    }

    /**
     * Success is signalled only on completion, and emitted values are ignored. onSubscribe is
     * empty because disposal is handled by doOnSubscribe.
     */
    class ActionObserver(private val requestListener: RecordingCallback) : Observer<Any> {

        override fun onSubscribe(d: Disposable) {
        }

        override fun onNext(o: Any) {}
        override fun onError(e: Throwable) {
            requestListener.onFailure()
        }

        override fun onComplete() {
            requestListener.onSuccess()
        }
    }
}
