/*
 * Wraps each conference request to the native service in an AsyncTransaction whose Callable makes
 * the native call and turns its result code into an AsyncResult or an exception. Each request that
 * yields one conference goes through the static conference helper, which checks the code before
 * wrapping the native value in a ConferenceImpl. Conferences passed in must be ConferenceImpl
 * instances, since they are cast to reach their native form. The completion argument is handed
 * unchanged to AsyncTransaction.start for each request.
 */
package com.evrizo.engine.sdk;

import com.evrizo.engine.ConferenceAsyncResult;
import com.evrizo.engine.StringVector;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.async.AsyncTransaction;
import com.evrizo.engine.sdk.conference.AnswerPlace;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.impl.ConferenceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The user's scheduled conferences, over the engine's native ConferenceService. Each request runs
 * in the background and completes on the main thread.
 */
public class ConferenceService {
    /**
     * The native service every request calls; the package-private constructor leaves its creation
     * to the engine.
     */
    private final com.evrizo.engine.ConferenceService service;

    ConferenceService(com.evrizo.engine.ConferenceService service) {
        this.service = service;
    }

    /**
     * The result code is checked first, so when that check throws, getValue is never read and no
     * ConferenceImpl is built.
     */
    private static AsyncResult<Conference> conference(ConferenceAsyncResult result) throws Exception {
        AsyncTransaction.checkResultCode(result.getResultCode());
        return new AsyncResult<Conference>(new ConferenceImpl(result.getValue()));
    }

    public AsyncTransaction<Conference> createConference(final Conference conference, AsyncCompletion<Conference> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<Conference>>() {
            @Override
            public AsyncResult<Conference> call() throws Exception {
                // The cast throws ClassCastException for any Conference that is not a
                // ConferenceImpl; it happens inside call(), not when the Callable is built.
                return conference(service.createConference(((ConferenceImpl) conference).toNative()));
            }
        }, completion);
    }

    public AsyncTransaction<Conference> updateConference(final Conference conference, AsyncCompletion<Conference> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<Conference>>() {
            @Override
            public AsyncResult<Conference> call() throws Exception {
                return conference(service.updateConference(((ConferenceImpl) conference).toNative()));
            }
        }, completion);
    }

    public AsyncTransaction<Conference> getConference(final String conferenceId, AsyncCompletion<Conference> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<Conference>>() {
            @Override
            public AsyncResult<Conference> call() throws Exception {
                return conference(service.getConference(conferenceId));
            }
        }, completion);
    }

    /**
     * The user's conferences by start time. completion may be null when the caller waits on the
     * returned transaction.
     */
    public AsyncTransaction<List<Conference>> getConferences(AsyncCompletion<List<Conference>> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<List<Conference>>>() {
            @Override
            public AsyncResult<List<Conference>> call() throws Exception {
                // Filled by listConferences; the loop then fetches each id in turn, so n
                // conferences cost n + 1 native calls, e.g. 3 ids make 4 calls.
                StringVector ids = new StringVector();
                AsyncTransaction.checkResultCode(service.listConferences(ids));
                List<Conference> conferences = new ArrayList<>();
                for (String id : ids) {
                    // getResult unwraps the helper's AsyncResult; if the check for any id throws,
                    // the loop stops and the request fails with no partial list. The list keeps
                    // the order of ids.
                    conferences.add(conference(service.getConference(id)).getResult());
                }
                return new AsyncResult<>(conferences);
            }
        }, completion);
    }

    public AsyncTransaction<Void> deleteConference(final String conferenceId, AsyncCompletion<Void> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<Void>>() {
            @Override
            public AsyncResult<Void> call() throws Exception {
                AsyncTransaction.checkResultCode(service.deleteConference(conferenceId));
                // Void has no value, so a success carries null.
                return new AsyncResult<>(null);
            }
        }, completion);
    }

    /**
     * Succeeds once the server calls the user back at answerPlace; the call then comes in through
     * the call service.
     */
    public AsyncTransaction<Void> joinConference(final String conferenceId, final AnswerPlace answerPlace, AsyncCompletion<Void> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<Void>>() {
            @Override
            public AsyncResult<Void> call() throws Exception {
                // The answer place reaches the native side as its enum constant's name; a null
                // answerPlace throws NullPointerException here, inside call().
                AsyncTransaction.checkResultCode(service.joinConference(conferenceId, answerPlace.name()));
                return new AsyncResult<>(null);
            }
        }, completion);
    }
}
