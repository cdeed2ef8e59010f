package com.evrizo.mobile.android.belrazo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.participant.AbsParticipantAdapter;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.binder.ui.meet.video.main.MXVideoActiveView;
import com.belrazo.binder.ui.meet.video.main.MXVideoCollapsedView;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.adapter.EventView;

import app.chat.settings.BelrazoHelper;
import logging.Logger2;

/**
 * The meeting screen: joins the meeting's session and shows its title, its id and a video tile
 * for each participant while the user is in it; hanging up closes it, and so does a failed join,
 * with a notice.
 */
public class MeetActivity extends AppCompatActivity {

    public static final String EXTRA_MEET_ID = "meetId";
    public static final String EXTRA_TITLE = "title";

    /**
     * Joins the web meet of a calendar event.
     */
    public static void launchWebMeet(Activity activity, String meetId, EventView event) {
        launch(activity, meetId, event.getTitle());
    }

    /**
     * Joins a chat meet, for the conference it belongs to when there is one.
     */
    public static void launchMeet(Activity activity, Meet meet, Conference conference) {
        launch(activity, meet.getID(), conference != null ? conference.getName() : null);
    }

    private static void launch(Activity activity, String meetId, String title) {
        Intent intent = new Intent(activity, MeetActivity.class);
        intent.putExtra(EXTRA_MEET_ID, meetId);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet);
        ((TextView) findViewById(R.id.meet_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.meeting_id)).setText(getIntent().getStringExtra(EXTRA_MEET_ID));
        findViewById(R.id.hangup_button).setOnClickListener(v -> finish());
        MeetRepo repo = BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getMeetRepo();
        if (repo != null) {
            repo.joinMeet(getIntent().getStringExtra(EXTRA_MEET_ID), new ApiCallback<String>() {
                @Override
                public void onCompleted(String sessionId) {
                    showRosters(sessionId);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Logger2.info("MeetActivity", "join failed: " + errorMessage);
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_join_conference, Toast.LENGTH_SHORT);
                    finish();
                }
            });
        }
    }

    /**
     * A tile for each participant of the session, in the participant list's order (the user
     * first); the main pane shows the first one besides the user, or the user alone.
     */
    private void showRosters(String sessionId) {
        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        AbsParticipantAdapter rosters = new AbsParticipantAdapter(this) {
        };
        for (String id : sdk.getPropertyStringArrayValue(sessionId, "", "rosters")) {
            rosters.add(new SessionRoster(sdk, sessionId, id));
        }
        rosters.sort();
        MXVideoActiveView active = findViewById(R.id.video_active);
        LinearLayout tiles = findViewById(R.id.video_tiles);
        for (int i = 0; i < rosters.getCount(); i++) {
            MXVideoRoster roster = new MXVideoRoster(rosters.getItem(i));
            MXVideoCollapsedView tile = new MXVideoCollapsedView(this);
            tile.setRoster(roster);
            tiles.addView(tile);
            if (active.getActiveRoster() == null || active.getActiveRoster().isMyRoster()) {
                active.setActivRoster(roster);
            }
        }
    }
}
