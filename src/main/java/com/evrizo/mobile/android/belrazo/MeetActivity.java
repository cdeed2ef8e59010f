package com.evrizo.mobile.android.belrazo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.sdk.meet.model.Meet;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.adapter.EventView;

/**
 * The meeting screen: shows the meeting's title and id while the user is in it; hanging up
 * closes it.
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
    }
}
