/*
 * Drives the engine's conference service end to end against a telephony server that is started
 * once for the class, with every test signed in first. Engine calls report through a completion
 * callback. outcome stores whichever of success or failure is reported in an AtomicReference and
 * waits until it is set. run unwraps that outcome into the result, or fails the test with the
 * reported throwable. The single test chains create, list, update, a join from the dialog, and
 * delete on one conference, so each step relies on the server state left by the step before it.
 */
package com.evrizo.engine.sdk;

import static com.evrizo.mobile.android.calls.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.ConferenceFactory;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.calls.SignedInPhone;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.ui.ConferenceDialogHelper;

/**
 * Conferences in the engine as the signed-in app has it: create, list, update, join from the
 * conference dialog (the conference calls the user back) and delete.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConferenceServiceTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @Before
    public void signedIn() throws Exception {
        // Runs before each test, so every test starts signed in against the shared server.
        SignedInPhone.prepare(server, true);
    }

    /** Runs one engine transaction to its end: its result, or the failure it ended with. */
    private static <T> Object outcome(Consumer<AsyncCompletion<T>> transaction) throws Exception {
        // Stays null until one of the callbacks fires, and that non-null value is the condition
        // the wait below checks; the atomic reference makes a value set from the callback's thread
        // visible to the waiting test thread.
        final AtomicReference<Object> outcome = new AtomicReference<>();
        transaction.accept(new AsyncCompletion<T>() {
            @Override
            public void onSuccess(AsyncResult<T> result) {
                outcome.set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                outcome.set(t);
            }
        });
        // The test blocks here until the transaction has reported either a result or a failure.
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(Consumer<AsyncCompletion<T>> transaction) throws Exception {
        Object outcome = outcome(transaction);
        // The outcome holds only an AsyncResult or a Throwable, so a failure becomes an
        // AssertionError carrying its cause, and the unchecked cast below is then safe.
        if (outcome instanceof Throwable) throw new AssertionError((Throwable) outcome);
        return ((AsyncResult<T>) outcome).getResult();
    }

    /**
     * startsIn and endsIn are millisecond offsets from now; for example, 3600000 and 7200000 give
     * a conference that starts in one hour and ends in two.
     */
    private static Conference newConference(String name, long startsIn, long endsIn) {
        Conference conference = ConferenceFactory.getNewConference();
        conference.setName(name);
        conference.setStartTime(new Date(System.currentTimeMillis() + startsIn));
        conference.setEndTime(new Date(System.currentTimeMillis() + endsIn));
        conference.setTimezone("Europe/Brussels");
        return conference;
    }

    @Test
    public void conferenceIsCreatedListedUpdatedJoinedAndDeleted() throws Exception {
        MainFragmentActivity main = SignedInPhone.mainScreen();
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        final ConferenceService conferences = engine.getConferenceService();

        // The conference returned here comes from the service, and the checks below expect it to
        // have been given a non-empty id and pincode.
        Conference created = run(c -> conferences.createConference(newConference("Weekly", 3600000, 7200000), c));
        assertFalse(created.getId().isEmpty());
        assertFalse(created.getPincode().isEmpty());

        // Exactly one conference is expected, so the server must hold no other conference for this
        // user.
        List<Conference> listed = run(conferences::getConferences);
        assertEquals(1, listed.size());
        assertEquals("Weekly", listed.get(0).getName());

        created.setName("Weekly sync");
        // The cast fixes T for run, because the result is discarded and nothing else could infer
        // the type.
        run((Consumer<AsyncCompletion<Conference>>) c -> conferences.updateConference(created, c));
        // Re-reading by id checks that the update reached the server, rather than trusting the
        // local object that was just renamed.
        Conference updated = run(c -> conferences.getConference(created.getId(), c));
        assertEquals("Weekly sync", updated.getName());

        // Join from the conference dialog: the conference calls the user back.
        ConferenceDialogHelper.getInstance().showConferenceDialog(main, created);
        // The helper has just shown this dialog, and clicking its first list item starts the join.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items, 0, 0);
        // The join shows up as exactly one call in the call service, and the assertions below
        // check that it is incoming and comes from the conference's meet id.
        waitFor(() -> engine.getCallService().getCalls().size() == 1);
        Call callBack = engine.getCallService().getCalls().get(0);
        assertTrue(callBack.isIncoming());
        assertEquals(created.getMeetId(), callBack.getRemotePartyDisplayNumber());
        // The call is declined and the test waits until no call remains, before the conference is
        // deleted.
        callBack.decline();
        waitFor(() -> engine.getCallService().getCalls().isEmpty());

        // Void is fixed by the cast, as in the update step; the empty list that follows confirms
        // the delete.
        run((Consumer<AsyncCompletion<Void>>) c -> conferences.deleteConference(created.getId(), c));
        List<Conference> left = run(conferences::getConferences);
        assertTrue(left.isEmpty());
    }
}
