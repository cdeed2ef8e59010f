/*
 * Builds communication history rows for calls, voicemails, recordings and faxes inside a
 * LinearLayout from a cursor, and plays voicemail and recording audio. populateItems walks the
 * cursor and posts one PositionBindTask per row, with a delay that grows with the row's position.
 * Each task moves the cursor back to its row, then either rebinds the existing view found by its
 * itemId tag or inflates a new one through addItemView, which ends in bindItemView. Every row view
 * carries three tags: its ItemViewHolder, its CallLogItem and its itemId string. Voicemail and
 * recording rows share one AudioPlayerManager, so only the most recently opened media bar stays
 * visible.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrizo.mobile.android.AudioPlayerManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.providers.CommunicationHistoryProvider;
import com.evrizo.mobile.android.ui.VoiceMailCallbackActivity;

import java.util.concurrent.TimeUnit;

import logging.Logger2;
import navigation.HistoryActions;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import voip.AudioRouteViewModel;

/**
 * Fills a LinearLayout with communication history rows from a cursor and runs voicemail and
 * recording playback through one shared AudioPlayerManager.
 */
public class CommunicationHistoryAdapter {
    /**
     * Container that rows are inserted into; PositionBindTask also searches it by itemId tag to
     * find rows that already exist.
     */
    private LinearLayout listLayout;
    private Activity activity;
    /**
     * Holds the same Activity as the activity field and is used wherever a plain Context is
     * enough, including recreating the player.
     */
    private Context context;
    /**
     * Single player shared by all rows; release sets it to null, and getAudioPlayer or
     * populateItems create a new one.
     */
    private AudioPlayerManager audioPlayer;
    private AudioRouteViewModel speakerControl;
    /**
     * Set by play() and consumed by the next voicemail or recording bind, which then resets the
     * shared media bar if nothing is playing.
     */
    private boolean awaitingPlayback = false;
    /**
     * Notified with null before a new stream starts on a voicemail or recording row.
     */
    private PlaybackHost playbackHost;

    public CommunicationHistoryAdapter(LinearLayout listLayout, Activity activity, PlaybackHost playbackHost) {
        this.listLayout = listLayout;
        this.context = activity;
        this.playbackHost = playbackHost;
        audioPlayer = new AudioPlayerManager(activity);
        this.activity = activity;

        this.speakerControl = new AudioRouteViewModel(context);
    }

    /**
     * Takes the row the cursor currently points at, inflates the layout for its type and wires
     * that layout's click handling. It stores the holder, a fresh CallLogItem and the itemId on
     * the view as tags, inserts the view, then fills it through bindItemView.
     */
    private void addItemView(Cursor cursor) {
        int itemType = getItemType(cursor);
        ItemViewHolder itemViewHolder;
        CallLogFragment.CallLogItem itemInfo;
        View.OnClickListener onClickListener;
        View view;
        switch (itemType) {
            case 0:
                view = LayoutInflater.from(listLayout.getContext()).inflate(R.layout.details_comhist_list_item_incoming, null, false);
                onClickListener = new CallBackClickListener();
                break;
            // getItemType only returns 0 to 5, so this default applies only to other values and
            // gives them the outgoing layout.
            default:
            case 1:
                view = LayoutInflater.from(listLayout.getContext()).inflate(R.layout.details_comhist_list_item_outgoing, null, false);
                onClickListener = new CallBackClickListener();
                break;
            case 2:
                view = LayoutInflater.from(listLayout.getContext()).inflate(R.layout.details_comhist_list_item_missed, null, false);
                onClickListener = new CallBackClickListener();
                break;
            case 3:
                view = LayoutInflater.from(listLayout.getContext()).inflate(R.layout.details_comhist_list_item_voicemail, null, false);
                onClickListener = null;
                break;
            case 4:
                view = LayoutInflater.from(listLayout.getContext()).inflate(R.layout.details_comhist_list_item_recording, null, false);
                view.findViewById(R.id.media_bar).setEnabled(false);
                onClickListener = null;
                break;
            case 5:
                view = LayoutInflater.from(listLayout.getContext()).inflate(R.layout.details_comhist_list_item_fax, null, false);
                onClickListener = new FaxClickListener();
                break;
        }
        // The holder lookups work for every row type; media controls are looked up only for the
        // voicemail and recording layouts below.
        itemViewHolder = new ItemViewHolder();
        itemViewHolder.durationText = view.findViewById(R.id.details_comhist_list_item_duration);
        itemViewHolder.numberText = view.findViewById(R.id.details_comhist_list_item_number);
        itemViewHolder.timeText = view.findViewById(R.id.details_comhist_list_item_time);
        itemViewHolder.actionButton = view.findViewById(R.id.second_action_button);

        // Voicemail and recording rows start with their media bar and seekbar disabled. A tap on
        // the row opens the media bar, and the play and callback buttons are routed to the
        // holder's onClick.
        if (itemType == 3 || itemType == 4) {
            itemViewHolder.mediaBar = view.findViewById(R.id.media_bar);
            itemViewHolder.mediaBar.setEnabled(false);
            view.findViewById(R.id.seekbar).setEnabled(false);
            itemViewHolder.speakerButton = view.findViewById(R.id.media_bar_action_speaker);
            itemViewHolder.callbackButton = view.findViewById(R.id.media_bar_action_callback);
            itemViewHolder.callbackButton.setOnClickListener(itemViewHolder);
            itemViewHolder.speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    speakerControl.onAudioButtonClick(context, (ImageView) view);
                }
            });
            itemViewHolder.actionButton.setOnClickListener(itemViewHolder);
            view.setOnClickListener(v -> {
                toggleMediaBar(itemViewHolder, v);
            });
        } else {
            // Other rows get the listener chosen by type. CallBackClickListener reads the
            // CallLogItem from the TAG_INFO tag set just below.
            view.setOnClickListener(onClickListener);
        }
        view.setTag(R.id.TAG_VIEW_HOLDER_2, itemViewHolder);
        itemInfo = new CallLogFragment.CallLogItem();
        view.setTag(R.id.TAG_INFO, itemInfo);
        // This plain tag is the key PositionBindTask passes to findViewWithTag; without it a
        // re-posted row would be added a second time.
        view.setTag(cursor.getString(cursor.getColumnIndex("itemId")));
        // Inserts at the cursor position when enough children exist, and otherwise appends. With 5
        // children, position 2 goes to index 2; with 2 children, position 4 goes to the end.
        if (listLayout.getChildCount() > cursor.getPosition()) {
            listLayout.addView(view, cursor.getPosition());
        } else {
            listLayout.addView(view);
        }
        itemViewHolder.itemInfo = itemInfo;
        bindItemView(cursor, view);
    }

    /**
     * Maps the itemType column's text to a CallType constant's name: 0 incoming, 1 outgoing, 2
     * missed, 3 voicemail, 4 recording, 5 fax. A missing column, null or unknown text gives 0.
     */
    private int getItemType(Cursor cursor) {
        int itemType = 0;

        if (cursor.getColumnIndex("itemType") > -1) {
            String type = cursor.getString(cursor.getColumnIndex("itemType"));
            if (CommunicationHistoryProvider.CallType.INCOMING_CALL.name().equals(type)) {
                itemType = 0;
            } else if (CommunicationHistoryProvider.CallType.OUTGOING_CALL.name().equals(type)) {
                itemType = 1;
            } else if (CommunicationHistoryProvider.CallType.MISSED_CALL.name().equals(type)) {
                itemType = 2;
            } else if (CommunicationHistoryProvider.CallType.VOICEMAIL.name().equals(type)) {
                itemType = 3;
            } else if (CommunicationHistoryProvider.CallType.RECORDING.name().equals(type)) {
                itemType = 4;
            } else if (CommunicationHistoryProvider.CallType.FAX.name().equals(type)) {
                itemType = 5;
            }
        }
        return itemType;
    }

    /**
     * Hides the media bar the shared player last worked with, then shows this row's bar and hands
     * the bar and speaker button to the player, so only one bar is open at a time.
     */
    private void toggleMediaBar(ItemViewHolder itemViewHolder, View v) {

        if (getAudioPlayer().getMediaBar() != null) {
            getAudioPlayer().getMediaBar().setVisibility(View.GONE);
        }

        itemViewHolder.mediaBar.setVisibility(View.VISIBLE);
        getAudioPlayer().onItemViewClick(itemViewHolder.mediaBar, itemViewHolder.speakerButton);
    }


    /**
     * Copies one cursor row into an existing view's holder and CallLogItem. It runs on first
     * inflation and again whenever a PositionBindTask finds the row already present, so every
     * field it sets is overwritten on each rebind.
     */
    private void bindItemView(Cursor cursor, View view) {
        ImageView audioImageBtn = view.findViewById(R.id.second_action_button);
        // Clickability is reset on each bind and turned back on below only for voicemail and
        // recording rows.
        audioImageBtn.setClickable(false);

        ItemViewHolder itemViewHolder = (ItemViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER_2);
        String numberType = "";

        // The label comes from a substring match checked in the order cell, home, fax, work, with
        // anything else shown as other. If the column is missing or null, the label stays empty
        // and the number shows as "number ()".
        if (cursor.getColumnIndex("numbertype") != -1 && !cursor.isNull(cursor.getColumnIndex("numbertype"))) {
            if (cursor.getString(cursor.getColumnIndex("numbertype")).contains("cell")) {
                numberType = listLayout.getContext().getResources().getString(R.string.detail_cell_title);
            } else if (cursor.getString(cursor.getColumnIndex("numbertype")).contains("home")) {
                numberType = listLayout.getContext().getResources().getString(R.string.detail_home_title);
            } else if (cursor.getString(cursor.getColumnIndex("numbertype")).contains("fax")) {
                numberType = listLayout.getContext().getResources().getString(R.string.detail_fax_title);
            } else if (cursor.getString(cursor.getColumnIndex("numbertype")).contains("work")) {
                numberType = listLayout.getContext().getResources().getString(R.string.detail_work_title);
            } else {
                numberType = listLayout.getContext().getResources().getString(R.string.detail_other_title);
            }
        }


        // Splits the data1 seconds into hours, minutes and seconds. For "3725" that gives 1 h, 62
        // − 60 = 2 min and 3725 − 3600 − 120 = 5 s, shown with the hour format. "0" leaves the
        // text empty, and a null or non-numeric value is caught and also leaves it empty.
        try {
            long hours = TimeUnit.SECONDS.toHours(Integer.parseInt(cursor.getString(cursor.getColumnIndex("data1"))));
            long min = TimeUnit.SECONDS.toMinutes(Integer.parseInt(cursor.getString(cursor.getColumnIndex("data1"))))
                    - (hours * 60);
            long sec = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data1")))
                    - (hours * 3600 + min * 60);

            String duration = "";
            if (hours > 0) {
                duration = String.format(listLayout.getContext().getString(R.string.call_duration_hour_min_sec), hours, min, sec);
            } else if (min > 0) {
                duration = String.format(listLayout.getContext().getString(R.string.call_duration_min_sec), min, sec);
            } else if (sec > 0) {
                duration = String.format(listLayout.getContext().getString(R.string.call_duration_sec), sec);
            }
            itemViewHolder.durationText.setText(duration);
        } catch (Exception e) {
            itemViewHolder.durationText.setText("");
        }


        itemViewHolder.timeText.setText(DateFormatter.format
                (cursor.getString(cursor.getColumnIndex("startTime")), listLayout.getContext()));

        itemViewHolder.numberText.setText(cursor.getString(cursor.getColumnIndex("number")) + " (" + numberType + ")");

        // The CallLogItem is the object stored by addItemView, reused across rebinds and shared
        // with the holder and the click listeners.
        CallLogFragment.CallLogItem itemInfo = (CallLogFragment.CallLogItem) view.getTag(R.id.TAG_INFO);
        itemInfo.itemType = cursor.getString(cursor.getColumnIndex("itemType"));
        itemInfo.communicationItemId = cursor.getString(cursor.getColumnIndex("data2"));
        itemInfo.callbackUrl = cursor.getString(cursor.getColumnIndex("data6"));
        // Viewed defaults to true when data5 is empty. Otherwise Boolean.parseBoolean makes any
        // text other than "true", in any case, count as unheard.
        itemInfo.viewed = true;
        String viewedStarStr = cursor.getString(cursor.getColumnIndex("data5"));
        if (!TextUtils.isEmpty(viewedStarStr)) {
            itemInfo.viewed = Boolean.parseBoolean(viewedStarStr);
        }

        // mediaUrl is only replaced when data4 is non-null, so on a rebind a null data4 keeps the
        // previously stored URL.
        if (cursor.getString(cursor.getColumnIndex("data4")) != null) {
            itemInfo.mediaUrl = cursor.getString(cursor.getColumnIndex("data4"));
        }
        itemInfo.itemId = cursor.getString(cursor.getColumnIndex("itemId"));
        // A null displayName falls back to the number, so VoiceMailCallbackActivity always gets
        // some name to show.
        if (cursor.isNull(cursor.getColumnIndex("displayName"))) {
            itemInfo.displayName = cursor.getString(cursor.getColumnIndex("number"));
        } else {
            itemInfo.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        }

        itemInfo.contactId = cursor.getString(cursor.getColumnIndex("contactId"));
        itemInfo.number = cursor.getString(cursor.getColumnIndex("number"));
        if (CommunicationHistoryProvider.CallType.RECORDING.name().equals(itemInfo.itemType)) {
            Cursor storedItem = listLayout.getContext().getContentResolver()
                    .query(CommunicationHistoryProvider.HISTORY_URI, null, "itemId = ?",
                            new String[]{itemInfo.communicationItemId}, null);
            storedItem.close();
        }

        if (CommunicationHistoryProvider.CallType.VOICEMAIL.name().equals(itemInfo.itemType)) {
            Logger2.debug("VOICEMAIL", "" + itemInfo.viewed);
            audioImageBtn.setClickable(true);
            // Unheard voicemails are shown in bold
            if (!itemInfo.viewed) {
                itemViewHolder.numberText.setTypeface(Typeface.create(itemViewHolder.numberText.getTypeface(), Typeface.BOLD));
            } else {
                itemViewHolder.numberText.setTypeface(Typeface.create(itemViewHolder.numberText.getTypeface(), Typeface.NORMAL));
            }
        } else if (CommunicationHistoryProvider.CallType.RECORDING.name().equals(itemInfo.itemType)) {
            audioImageBtn.setClickable(true);
        }

        // After play() has been called, the first voicemail or recording row bound resets the
        // shared bar when the player is idle. It hides the bar, disables and zeroes the seekbar
        // and sets both times to 00:00. The flag is cleared even when no reset was done.
        if (CommunicationHistoryProvider.CallType.VOICEMAIL.name().equals(itemInfo.itemType)
                || CommunicationHistoryProvider.CallType.RECORDING.name().equals(itemInfo.itemType)) {
            if (awaitingPlayback) {
                if (audioPlayer != null && !audioPlayer.isPlaying() && audioPlayer.getMediaBar() != null) {
                    audioPlayer.getMediaBar().setVisibility(View.GONE);
                    DiscreteSeekBar discreteSeekBar = audioPlayer.getMediaBar().findViewById(R.id.seekbar);
                    discreteSeekBar.setEnabled(false);
                    discreteSeekBar.setProgress(0);
                    TextView elapsedTimeTxt = audioPlayer.getMediaBar().findViewById(R.id.elapsed_time);
                    TextView durationTxt = audioPlayer.getMediaBar().findViewById(R.id.duration);

                    elapsedTimeTxt.setText("00:00");
                    durationTxt.setText("00:00");
                }
                awaitingPlayback = false;
            }
        }

        itemViewHolder.itemInfo = itemInfo;
    }


    /**
     * Keeps one row's views and data and handles the callback and play button taps for voicemail
     * and recording rows.
     */
    private class ItemViewHolder implements View.OnClickListener {
        CallLogFragment.CallLogItem itemInfo;
        TextView timeText;
        TextView numberText;
        TextView durationText;
        ImageView actionButton;
        ImageView speakerButton;
        ImageView callbackButton;
        View mediaBar;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.media_bar_action_callback:
                    // Calls only when a contactId is present; rows with no contact ignore the tap.
                    if (itemInfo != null && !TextUtils.isEmpty(itemInfo.contactId)) {
                        CallManager2.getInstance().placeCall(itemInfo.number, v.getContext(), itemInfo.contactId, null);
                    }
                    break;

                case R.id.second_action_button:
                    if (itemInfo != null) {
                        if (CommunicationHistoryProvider.CallType.VOICEMAIL.name().equals(itemInfo.itemType)) {
                            // When the download-voicemail setting is off, the tap opens
                            // VoiceMailCallbackActivity, and only if a callback URL exists. When
                            // it is on, the voicemail is streamed like a recording.
                            if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDownloadVoiceMail, false)) {
                                if (!TextUtils.isEmpty(itemInfo.callbackUrl)) {
                                    Intent intent = new Intent(v.getContext(), VoiceMailCallbackActivity.class);
                                    intent.putExtra("contact.id", itemInfo.contactId);
                                    intent.putExtra("number", itemInfo.number);
                                    intent.putExtra("callbackUrl", itemInfo.callbackUrl);
                                    intent.putExtra("displayname", itemInfo.displayName);
                                    v.getContext().startActivity(intent);
                                }
                            } else {
                                // The stream URL is mediaUrl with the stored Ticket setting
                                // appended as query parameter t. Comparing this full string with
                                // the player's URI decides whether the tap toggles the current
                                // stream or starts a new one.
                                Uri uri = Uri.parse(itemInfo.mediaUrl + "?t=" + AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""));
                                // The row view that carries the holder tag is taken as the
                                // grandparent of the tapped button.
                                ItemViewHolder itemViewHolder = (ItemViewHolder) ((View) v.getParent().getParent()).getTag(R.id.TAG_VIEW_HOLDER_2);
                                ImageView playBtn = itemViewHolder.actionButton;

                                speakerButton.setImageDrawable(getAudioPlayer().getAudioRouteDrawable());
                                if (audioPlayer != null) {
                                    // Same item: the icon and the keep-screen-on flag are set for
                                    // the state that follows the toggle, so a paused item shows
                                    // pause and keeps the screen on once it resumes.
                                    if (audioPlayer.getUriString() != null && audioPlayer.getUriString().equals(uri.toString())) {
                                        if (!audioPlayer.isPlaying()) {
                                            if (audioPlayer.getMediaBar() != null) {
                                                audioPlayer.getMediaBar().setVisibility(View.GONE);
                                            }
                                            this.mediaBar.setVisibility(View.VISIBLE);
                                            playBtn.setImageResource(R.drawable.ic_content_pause);
                                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                        } else {
                                            playBtn.setImageResource(R.drawable.ic_content_play);
                                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        }
                                        audioPlayer.togglePlayPause();
                                    } else {
                                        // New item: the previous bar is hidden and this row's bar
                                        // is shown with a 100 ms transition, streaming starts, the
                                        // item is marked played and the screen is kept on.
                                        TransitionManager.beginDelayedTransition(listLayout, new AutoTransition().setDuration(100));
                                        if (audioPlayer.getMediaBar() != null) {
                                            audioPlayer.getMediaBar().setVisibility(View.GONE);
                                        }
                                        playbackHost.onBundleChanged(null);
                                        this.mediaBar.setVisibility(View.VISIBLE);
                                        audioPlayer.startStream(uri, itemInfo.communicationItemId, playBtn, this.mediaBar, listLayout.getContext(), R.drawable.ic_content_play,
                                                R.drawable.ic_content_pause, speakerButton);
                                        HistoryActions.markAsPlayed(v.getContext(), itemInfo.itemId);
                                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                }
                            }
                        } else if (CommunicationHistoryProvider.CallType.RECORDING.name().equals(itemInfo.itemType)) {
                            // Recordings are only played when a media URL is stored; otherwise the
                            // tap does nothing.
                            if (!TextUtils.isEmpty(itemInfo.mediaUrl)) {
                                Uri uri = Uri.parse(itemInfo.mediaUrl + "?t=" + AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""));
                                ItemViewHolder itemViewHolder = (ItemViewHolder) ((View) v.getParent().getParent()).getTag(R.id.TAG_VIEW_HOLDER_2);
                                ImageView playBtn = itemViewHolder.actionButton;

                                speakerButton.setImageDrawable(getAudioPlayer().getAudioRouteDrawable());
                                if (audioPlayer != null) {
                                    if (audioPlayer.getUriString() != null && audioPlayer.getUriString().equals(uri.toString())) {
                                        if (!audioPlayer.isPlaying()) {
                                            if (audioPlayer.getMediaBar() != null) {
                                                audioPlayer.getMediaBar().setVisibility(View.GONE);
                                            }
                                            this.mediaBar.setVisibility(View.VISIBLE);
                                            playBtn.setImageResource(R.drawable.ic_content_pause);
                                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                        } else {
                                            playBtn.setImageResource(R.drawable.ic_content_play);
                                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        }
                                        audioPlayer.togglePlayPause();
                                    } else {
                                        TransitionManager.beginDelayedTransition(listLayout, new AutoTransition().setDuration(100));
                                        if (audioPlayer.getMediaBar() != null) {
                                            audioPlayer.getMediaBar().setVisibility(View.GONE);
                                        }
                                        playbackHost.onBundleReady(null);
                                        this.mediaBar.setVisibility(View.VISIBLE);
                                        audioPlayer.startStream(uri, itemInfo.communicationItemId, playBtn, this.mediaBar, listLayout.getContext(), R.drawable.ic_content_play,
                                                R.drawable.ic_content_pause, speakerButton);
                                        HistoryActions.markAsPlayed(v.getContext(), itemInfo.itemId);
                                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                }
                            }
                        }
                    }
                    break;

            }
        }
    }

    /**
     * Starts a call to the number stored in the tapped row's CallLogItem; it relies on addItemView
     * having set the TAG_INFO tag.
     */
    public static class CallBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CallLogFragment.CallLogItem itemInfo = (CallLogFragment.CallLogItem) v.getTag(R.id.TAG_INFO);
            CallManager2.getInstance().placeCall(itemInfo.number, v.getContext(), itemInfo.contactId, null);
        }
    }

    /**
     * Attached to fax rows; a tap is only logged.
     */
    public class FaxClickListener implements View.OnClickListener {
        public FaxClickListener() {
        }

        @Override
        public void onClick(View v) {
            Logger2.debug("iButton", "fax ");
        }
    }

    /**
     * Binds one row on the UI thread after its posted delay. It holds the cursor shared by every
     * task, so it must move to its own position first, because populateItems has already advanced
     * the cursor to the end by then.
     */
    class PositionBindTask implements Runnable {
        private Cursor cursor;
        private int position;

        public PositionBindTask(Cursor cursor, int position) {
            this.cursor = cursor;
            this.position = position;
        }

        @Override
        public void run() {
            // A cursor closed before the delay ran makes the task do nothing.
            if (cursor.isClosed()) {
                return;
            }
            try {
                cursor.moveToPosition(position);
                View view = listLayout.findViewWithTag(cursor.getString
                        (cursor.getColumnIndex("itemId")));
                // An existing row with the same itemId is rebound in place; otherwise a new row is
                // inflated and inserted.
                if (view != null) {
                    bindItemView(cursor, view);
                } else {
                    addItemView(cursor);
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Recreates the player after release, so callers can rely on a non-null result.
     */
    public AudioPlayerManager getAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayerManager(context);
        }
        return audioPlayer;
    }

    /**
     * Marks that the next voicemail or recording bind should reset the shared media bar. When
     * nothing is playing it also clears the player's URI, so the next tap on any item goes through
     * the new-stream path.
     */
    public void play() {
        awaitingPlayback = true;
        if (!audioPlayer.isPlaying()) {
            audioPlayer.setUri(null);
        }
    }

    /**
     * Frees the player and sets it to null; getAudioPlayer or populateItems build a new one later.
     */
    public void release() {

        if (audioPlayer != null) {
            audioPlayer.release();
            this.audioPlayer = null;
        }

    }

    /**
     * Starts from the cursor's current position and schedules a bind for each remaining row, with
     * no work done here directly. A player is created first if release left none.
     */
    public void populateItems(Cursor tempCursor) {

        if (audioPlayer == null) {
            audioPlayer = new AudioPlayerManager(context);
        }

        while (true) {
            if (!tempCursor.moveToNext()) {
                return;
            }

            // Rows are added with a short stagger per position
            PositionBindTask positionBindTask = new PositionBindTask(tempCursor, tempCursor.getPosition());
            // Each row waits 50 ms per position: row 0 runs at once and row 3 after 150 ms, so
            // rows appear one after another in order.
            listLayout.postDelayed(positionBindTask, 50 * tempCursor.getPosition());
        }
    }

}
