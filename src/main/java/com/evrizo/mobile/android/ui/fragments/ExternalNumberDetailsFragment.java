/*
 * Shows the details screen for one phone number: a header with the matching local contact (name,
 * photo and a call row) and, below it, every history entry the view model returns, each row wired
 * to call back, open voicemail or play a recording. Both parts come from two LiveData streams of
 * ContactLookupViewModel. The phone lookup feeds bindContactHeader and the name lookup feeds
 * bindCallLog. The fragment subscribes and calls queryContacts only once contacts permission is
 * held, either in onCreateView or after the permission result. The lookup key found for the header
 * is carried into the four add-as-contact menu intents, whose extras become the arguments of an
 * AddLocalContactDialog. When that dialog reports back, the screen is popped.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.PlaybackManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.VoiceMailCallbackActivity;

import java.util.concurrent.TimeUnit;

import logging.Logger2;
import navigation.HistoryActions;
import app.event.viewmodel.ContactLookupViewModel;

public class ExternalNumberDetailsFragment extends BaseFragment {

    private ViewGroup detailContainer;
    private ViewGroup logContainer;
    private TextView nameView ;
    private ImageView photoView;
    /**
     * Taken from the "number" argument in onCreateView. It is the header's fallback text, and it
     * goes into the add intents when no lookup key is known.
     */
    private String number;
    /**
     * Set by bindContactHeader from the first contact row. While it is null, the menu intents
     * carry the number instead.
     */
    private String lookupKey;
    private String displayName;
    /**
     * Created in onCreate and scoped to this fragment, so it exists before onCreateView subscribes
     * to it.
     */
    private ContactLookupViewModel viewModel;
    /**
     * Request code for AddLocalContactDialog, also checked in onActivityResult.
     */
    final int requestCode = 1001;

    // Maps the log item type to a row kind; unknown types count as incoming.
    private int getItemType(Cursor cursor) {
        // Example: a row whose itemType is "VOICEMAIL" yields 3, which bindCallLog inflates as a
        // voicemail row. A null value or any other text falls through every test and yields 0.
        int itemType = 0;
        String type = cursor.getString(cursor.getColumnIndex("itemType"));
        if ("INCOMING_CALL".equals(type)) {
            itemType = 0;
        } else if ("OUTGOING_CALL".equals(type)) {
            itemType = 1;
        } else if ("MISSED_CALL".equals(type)) {
            itemType = 2;
        } else if ("VOICEMAIL".equals(type)) {
            itemType = 3;
        } else if ("RECORDING".equals(type)) {
            itemType = 4;
        } else if ("FAX".equals(type)) {
            itemType = 5;
        }
        return itemType;
    }

    /**
     * Called with the result of the local contact lookup.
     *
     * @param cursor
     */
    private void onContactLoaded(Cursor cursor) {
        Logger2.log("amk", "findLocalContacts");
        this.bindContactHeader(cursor);
    }

    private void onCallLogLoaded(Cursor cursor) {
        Logger2.log("amk", "loadLog");
        this.bindCallLog(cursor);
    }

    /**
     * Same effect as onContactLoaded. It is registered from onRequestPermissionsResult instead of
     * onCreateView.
     */
    private void onContactLoadedWithPermission(Cursor cursor) {
        Logger2.log("amk", "findLocalContacts");
        this.bindContactHeader(cursor);
    }

    /**
     * Same effect as onCallLogLoaded. It is registered from onRequestPermissionsResult, whether or
     * not contacts permission was granted.
     */
    private void onCallLogLoadedWithPermission(Cursor cursor) {
        Logger2.log("amk", "loadLog");
        this.bindCallLog(cursor);
    }

    public static class FaxItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CallLogFragment.CallLogItem item = (CallLogFragment.CallLogItem) ((View) v.getParent()).getTag(R.id.TAG_INFO);
        }
    }

    /**
     * Each delivery clears the detail rows and resets the header to the raw number. A cursor with
     * no rows therefore leaves only the number shown and leaves lookupKey unchanged.
     */
    private void bindContactHeader(Cursor cursor) {
        detailContainer.removeAllViews();
        nameView.setText(number);
        if(cursor.moveToFirst()) {
            // Remembered for onCreateOptionsMenu, which passes it as the "lookup" extra.
            this.lookupKey= cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))) {
                this.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // A non-null display name replaces the number in both the header and the action
                // bar title.
                nameView.setText(displayName);
                ((MainFragmentActivity) getActivity()).setActionBarTitle(displayName);
            }
            if (!cursor.isNull(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))) {
                photoView.setImageURI(Uri.parse(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))));
            }
            final String phoneNumber;
            // The "number" column feeds a row whose button calls that exact value through
            // CallManager2. The value is final so the click handler can capture it.
            if (!cursor.isNull(cursor.getColumnIndex("number"))) {
                phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                // Create a new row for the phone number
                View phoneRow = LayoutInflater.from(getActivity()).inflate(R.layout.detail_row, detailContainer, false);
                ((TextView) phoneRow.findViewById(R.id.text1)).setText(R.string.call);
                ((TextView) phoneRow.findViewById(R.id.text2)).setText(phoneNumber);
                ((TextView) phoneRow.findViewById(R.id.text2)).setTextIsSelectable(true);

                ((ImageView) phoneRow.findViewById(R.id.second_action_button)).
                        setImageResource(R.drawable.ic_content_call);
                ImageView callButton = phoneRow.findViewById(R.id.second_action_button);
                callButton.setClickable(true);
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallManager2.getInstance().placeCall(phoneNumber, getActivity(), null, null);
                    }
                });
                detailContainer.addView(phoneRow);

            }
            // Makes the options menu rebuild, so the add intents from onCreateOptionsMenu now
            // carry the lookup key.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the log rows from scratch on each delivery. The header is added only when the
     * cursor has rows. The cursor is moved back before its first row, so every row is shown on
     * each delivery.
     */
    private void bindCallLog(Cursor cursor) {
        logContainer.removeAllViews();

        // add callogs
        if (cursor.getCount() > 0) {
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.title_header, null, false);
            ((TextView) headerView.findViewById(R.id.TextView01)).setText(R.string.tab_title_log);
            logContainer.addView(headerView);
        }
        View view;

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // A holder is tagged on every row, but only recording rows set its play button.
            RecordingViewHolder holder = new RecordingViewHolder();

            int itemType = getItemType(cursor);
            switch (itemType) {
                // Case values are the codes returned by getItemType.
                case 3: // voicemail
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.details_comhist_list_item_voicemail, logContainer, false);
                    view.setOnClickListener(new VoicemailItemClickListener());
                    break;
                case 2: // missed call
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.details_comhist_list_item_missed, logContainer, false);

                    // Only rows with a number can be called back
                    if (!(cursor.getString(cursor.getColumnIndex("number")) == null ||
                            cursor.getString(cursor.getColumnIndex("number")).length() == 0)) {
                        view.setOnClickListener(new CallItemClickListener());
                    } else {
                        // INVISIBLE hides the call button while keeping its space in the row
                        // layout.
                        view.findViewById(R.id.second_action_button).setVisibility(View.INVISIBLE);
                    }
                    break;
                case 0: // incoming call

                    view = LayoutInflater.from(getActivity()).inflate(R.layout.details_comhist_list_item_incoming, logContainer, false);

                    // Only rows with a number can be called back
                    if (!(cursor.getString(cursor.getColumnIndex("number")) == null ||
                            cursor.getString(cursor.getColumnIndex("number")).length() == 0)) {
                        view.setOnClickListener(new CallItemClickListener());
                    } else {
                        view.findViewById(R.id.second_action_button).setVisibility(View.INVISIBLE);
                    }

                    break;
                case 1: // outgoing call

                    view = LayoutInflater.from(getActivity()).inflate(R.layout.details_comhist_list_item_outgoing, logContainer, false);

                    // Only rows with a number can be called back
                    if (!(cursor.getString(cursor.getColumnIndex("number")) == null ||
                            cursor.getString(cursor.getColumnIndex("number")).length() == 0)) {
                        view.setOnClickListener(new CallItemClickListener());
                    } else {
                        view.findViewById(R.id.second_action_button).setVisibility(View.INVISIBLE);
                    }

                    break;

                case 4: // recording
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.details_comhist_list_item_recording, logContainer, false);
                    view.setOnClickListener(new RecordingItemClickListener());
                    holder.playButton = view.findViewById(R.id.second_action_button);
                    // Only the row whose itemId matches the item PlaybackManager is playing shows
                    // pause and is handed to the manager with attachButton. Other recording rows
                    // keep the layout's default icon while something plays.
                    if (PlaybackManager.getInstance().isPlaying()) {
                        String itemId = cursor.getString(cursor.getColumnIndex("itemId"));
                        String currentlyPlayingId = PlaybackManager.getInstance().getCurrentItemId();
                        if (!TextUtils.isEmpty(currentlyPlayingId) && itemId.equals(currentlyPlayingId)) {
                            holder.playButton.setImageResource(R.drawable.ic_content_pause);
                            PlaybackManager.getInstance().attachButton(holder.playButton);
                        }
                    } else {
                        holder.playButton.setImageResource(R.drawable.ic_content_play);
                    }
                    // The row handles clicks, not the button.
                    holder.playButton.setClickable(false);
                    break;
                case 5: // fax
                    // detailContainer is passed only as the parent for layout parameters; with
                    // attachToRoot false the row is still added to logContainer below.
                    view = LayoutInflater.from(this.getActivity()).inflate(R.layout.details_comhist_list_item_fax, detailContainer, false);
                    view.setOnClickListener(new FaxItemClickListener());
                    break;
                default:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.details_comhist_list_item_outgoing, detailContainer, false);

                    // Only rows with a number can be called back
                    if (!(cursor.getString(cursor.getColumnIndex("number")) == null ||
                            cursor.getString(cursor.getColumnIndex("number")).length() == 0)) {
                        view.setOnClickListener(new CallItemClickListener());
                    } else {
                        view.findViewById(R.id.second_action_button).setVisibility(View.INVISIBLE);
                    }

                    break;
            }
            // The item built from this row is tagged on the view, and every click listener reads
            // its call, voicemail or playback data back from that tag.
            CallLogFragment.CallLogItem item = new CallLogFragment.CallLogItem();

            // A missing column, a null value or text that is not an integer throws inside this
            // block, and the catch then clears the duration text.
            try {
                // The column named by Phone.NUMBER is read as a whole number of seconds and split
                // up. For 3725, hours is 1, total minutes 62 become 2 after removing 60, and
                // seconds become 3725 - 3600 - 120 = 5, giving the hour-minute-second text. For 75
                // the result is 1 min 15 s, and 0 leaves the text empty.
                long hours = TimeUnit.SECONDS.toHours(Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                long minutes = TimeUnit.SECONDS.toMinutes(Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                minutes = minutes - hours * 60;
                long seconds = Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                seconds = seconds - hours * 3600 - minutes * 60;
                String duration = "";
                if (hours > 0) {
                    duration = String.format(getString(R.string.call_duration_hour_min_sec), hours, minutes, seconds);
                } else if (minutes > 0) {
                    duration = String.format(getString(R.string.call_duration_min_sec), minutes, seconds);
                } else if (seconds > 0) {
                    duration = String.format(getString(R.string.call_duration_sec), seconds);
                }
                ((TextView) view.findViewById(R.id.details_comhist_list_item_duration)).setText(duration);
            } catch (Exception e) {
                ((TextView) view.findViewById(R.id.details_comhist_list_item_duration)).setText("");
            }

            ((TextView) view.findViewById(R.id.details_comhist_list_item_time)).
                    setText(DateFormatter.formatTime(cursor.getString(cursor.getColumnIndex("startTime")), getActivity()));

            // data6 becomes the voicemail callback URL. A null or empty value makes
            // VoicemailItemClickListener do nothing.
            item.callStatus = cursor.getString(cursor.getColumnIndex("data6"));

            // data4 is the base of the recording playback URI. When it is null, phoneNumber is not
            // assigned.
            if (cursor.getString(cursor.getColumnIndex("data4")) != null) {
                item.phoneNumber = cursor.getString(cursor.getColumnIndex("data4"));
            }
            // itemId is stored here. The recording listener passes it to play and to
            // HistoryActions.markPlaybackStarted.
            item.contactName = cursor.getString(cursor.getColumnIndex("itemId"));

            // If there is no display name use the number.
            if (cursor.isNull(cursor.getColumnIndex("displayName"))) {
                item.displayName = cursor.getString(cursor.getColumnIndex("number"));
            } else {
                item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            }

            // A row without a number shows the display name in its number field instead.
            if (cursor.isNull(cursor.getColumnIndex("number"))) {
                ((TextView) view.findViewById(R.id.details_comhist_list_item_number)).setText(item.displayName);
            } else {
                ((TextView) view.findViewById(R.id.details_comhist_list_item_number)).
                        setText(cursor.getString(cursor.getColumnIndex("number")));
            }
            // Fills the header only while it is still blank, for example when the number argument
            // was empty and no contact row arrived. The first row with a name wins.
            if(this.nameView.getText().length() ==0){
                this.nameView.setText(item.displayName);
            }

            // Runs for every row with a name, so the action bar ends up showing the last such
            // row's name.
            if (!TextUtils.isEmpty(item.displayName)) {
                ((MainFragmentActivity) getActivity()).setActionBarTitle(item.displayName);

            }

            // The "number" column is stored in the duration field. CallItemClickListener dials it,
            // and VoicemailItemClickListener sends it as the "number" extra.
            item.duration = cursor.getString(cursor.getColumnIndex("number"));
            view.setTag(R.id.TAG_INFO, item);

            view.setTag(R.id.TAG_VIEW_HOLDER, holder);
            logContainer.addView(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog opened from onOptionsItemSelected targets this request code. Once it reports
        // back, whatever the result code, this screen is popped from the back stack.
        if (requestCode == this.requestCode) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The view model gets the fragment arguments before onCreateView subscribes and calls
        // queryContacts.
        viewModel = new ViewModelProvider(this).get(ContactLookupViewModel.class);
        viewModel.setArguments(getArguments());
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.external_number_menu, menu);
        // Each of the four intents differs only in its contact type and just carries extras, which
        // onOptionsItemSelected hands to AddLocalContactDialog. A known lookup key is sent in
        // place of the number.
        Intent addIntent = new Intent(getActivity(), MainFragmentActivity.class);
        addIntent.putExtra("private_contact_type", AddLocalContactDialog.ContactType.NORMAL.name());
        if(this.lookupKey!=null) {
            addIntent.putExtra("lookup", this.lookupKey);
        }
        else {
            addIntent.putExtra("number", this.number);
        }
        menu.findItem(R.id.add).setIntent(addIntent);

        addIntent = new Intent(getActivity(), MainFragmentActivity.class);
        addIntent.putExtra("private_contact_type", AddLocalContactDialog.ContactType.FAVORITE.name());
        if(this.lookupKey!=null) {
            addIntent.putExtra("lookup", this.lookupKey);
        }
        else {
            addIntent.putExtra("number", this.number);
        }
        menu.findItem(R.id.add_as_favorite).setIntent(addIntent);

        addIntent = new Intent(getActivity(), MainFragmentActivity.class);
        addIntent.putExtra("private_contact_type", AddLocalContactDialog.ContactType.VIP.name());
        if(this.lookupKey!=null) {
            addIntent.putExtra("lookup", this.lookupKey);
        }
        else {
            addIntent.putExtra("number", this.number);
        }
        menu.findItem(R.id.add_as_vip).setIntent(addIntent);

        addIntent = new Intent(getActivity(), MainFragmentActivity.class);
        addIntent.putExtra("private_contact_type", AddLocalContactDialog.ContactType.BLOCKED.name());
        if(this.lookupKey!=null) {
            addIntent.putExtra("lookup", this.lookupKey);
        }
        else {
            addIntent.putExtra("number", this.number);
        }
        menu.findItem(R.id.add_as_blocked).setIntent(addIntent);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.external_number_details, container, false);
        detailContainer = view.findViewById(R.id.external_number_root);
        logContainer = view.findViewById(R.id.log_root_layout);
        //Get the detail header views.
        nameView = view.findViewById(R.id.detail_header_name);
        photoView = view.findViewById(R.id.detail_header_photo);
        view.findViewById(R.id.camera_icon).setVisibility(View.GONE);

        // Requires arguments. An empty or missing number turns the options menu off, so no add
        // items appear.
        number = getArguments().getString("number");
        nameView.setTextIsSelectable(true);
        if (TextUtils.isEmpty(number)) {
            setHasOptionsMenu(false);
        }
        // Check for permissions
        if (!PermissionManager.getInstance().hasContactsPermissions(getActivity())) {
            PermissionManager.getInstance().requestContactsPermissions(ExternalNumberDetailsFragment.this);
        } else {

            // These observers use the view lifecycle, so they stop with the view. LiveData
            // delivers the latest cursor again when a new view subscribes.
            viewModel.getPhoneLookup().observe(getViewLifecycleOwner(), cursor -> {
                onContactLoaded( cursor);// Enter here on every data load

            });
            // The name lookup stream carries the history rows and drives bindCallLog.
            viewModel.getNameLookup().observe(getViewLifecycleOwner(), cursor -> {
                onCallLogLoaded( cursor);// Enter here on every data load

            });
            // Subscribing first means the results of this query reach both binders.
            viewModel.queryContacts();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The four add items share one path. The extras built in onCreateOptionsMenu become the
        // dialog's arguments, and setting the target with requestCode lets onActivityResult pop
        // this screen when the dialog finishes.
        if(item.getItemId()== R.id.add ||
                item.getItemId() ==R.id.add_as_blocked ||
                item.getItemId() ==R.id.add_as_favorite ||
                item.getItemId() ==R.id.add_as_vip){
            AddLocalContactDialog contactFragment = new AddLocalContactDialog();
            contactFragment.setArguments(item.getIntent().getExtras());

            contactFragment.show(getFragmentManager().beginTransaction(), "addeditprivatecontactfragment");
            contactFragment.setTargetFragment(ExternalNumberDetailsFragment.this, requestCode);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Blocked and VIP entries appear only when the contact status feature setting is on, which
        // defaults to off. The add and add_as_favorite items keep the visibility given by the menu
        // resource.
        boolean statusEnabled = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureContactStatus, false);
        if (!statusEnabled) {
            menu.findItem(R.id.add_as_blocked).setVisible(false);
            menu.findItem(R.id.add_as_vip).setVisible(false);
        } else {
            menu.findItem(R.id.add_as_blocked).setVisible(true);
            menu.findItem(R.id.add_as_vip).setVisible(true);

        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true, so an empty result array, as delivered when the request is interrupted,
        // counts as granted. A single denial makes it false.
        boolean permissionGranted = true;
        switch (requestCode) {
            // Only request code 1 is handled; any other code does nothing here.
            case 1:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger2.log("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionGranted = false;
                    }
                }

                // With permission the contact header is loaded. Without it, the header just shows
                // the number.
                if(permissionGranted) {
                    viewModel.getPhoneLookup().observe(this, cursor -> {
                        onContactLoadedWithPermission( cursor);// Enter here on every data load

                    });
                }
                else {
                    nameView.setText(number);
                }
                // The history observer and the query run either way. These observers use the
                // fragment's own lifecycle rather than the view's, so they stay registered until
                // the fragment is destroyed.
                viewModel.getNameLookup().observe(this, cursor -> {
                    onCallLogLoadedWithPermission( cursor);// Enter here on every data load

                });
                viewModel.queryContacts();
                break;
        }
    }

    /**
     * Opens the voicemail callback screen only when the row's callStatus (from data6) is
     * non-empty. It passes callStatus as the callback URL, together with the row's number, callId
     * and display name.
     */
    public class VoicemailItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CallLogFragment.CallLogItem item = (CallLogFragment.CallLogItem) v.getTag(R.id.TAG_INFO);

            if (!TextUtils.isEmpty(item.callStatus)) {
                Intent intent = new Intent(getActivity(), VoiceMailCallbackActivity.class);
                intent.putExtra("contact.id", item.callId);
                intent.putExtra("number", item.duration);
                intent.putExtra("callbackUrl", item.callStatus);
                intent.putExtra("displayname", item.displayName);
                startActivity(intent);
            }
        }
    }

    /**
     * Toggles playback. When nothing is playing it plays. When the same URI is playing it stops.
     * When another URI is playing it plays this one instead. markPlaybackStarted runs after every
     * click, including rows with no playback URI.
     */
    public class RecordingItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CallLogFragment.CallLogItem item = (CallLogFragment.CallLogItem) v.getTag(R.id.TAG_INFO);

            if (!TextUtils.isEmpty(item.phoneNumber)) {
                // The play URI is the row's data4 value with the Ticket setting appended as the t
                // query parameter. This same string is compared with the manager's current URI to
                // choose between stop and play.
                Uri uri = Uri.parse(item.phoneNumber + "?t=" + AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""));
                if (v.getTag(R.id.TAG_VIEW_HOLDER) != null) {

                    ImageView button = ((RecordingViewHolder) v.getTag(R.id.TAG_VIEW_HOLDER)).playButton;
                    if (button != null) {
                        if (!PlaybackManager.getInstance().isPlaying()) {
                            // Play new
                            PlaybackManager.getInstance().play(uri, item.contactName, button, getActivity());
                        } else if (TextUtils.equals(uri.toString(), PlaybackManager.getInstance().getCurrentUri())) {
                            // Stop current
                            PlaybackManager.getInstance().stop();
                        } else {
                            // stop current and play new
                            PlaybackManager.getInstance().play(uri, item.contactName, button, getActivity());
                        }
                    }
                }
            }
            HistoryActions.markPlaybackStarted(getActivity(), item.contactName);
        }
    }

    /**
     * Dials the row's number column, held in item.duration, and passes the item's callId. Rows
     * without a number never get this listener.
     */
    public static class CallItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CallLogFragment.CallLogItem item = (CallLogFragment.CallLogItem) v.getTag(R.id.TAG_INFO);
            CallManager2.getInstance().placeCall(item.duration, v.getContext(), item.callId, null);
        }
    }

    /**
     * Per-row holder stored under TAG_VIEW_HOLDER so RecordingItemClickListener can find the row's
     * play button.
     */
    private class RecordingViewHolder {
        public ImageView playButton;

    }

}
