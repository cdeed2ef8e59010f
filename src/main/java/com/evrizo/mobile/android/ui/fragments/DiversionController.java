/*
 * Keeps a spinner of user activities in a hosting fragment in step with a presence update flow,
 * and optionally follows a successful update with a call diversion change. bindViews must run
 * first, because it stores the fragment that populateSpinner, setPresence and the listeners all
 * dereference. setCursor then fills the spinner and reads availability and expiry from the cursor.
 * A user pick or an end-time dialog result (through applyOptions) leads to setPresence, which
 * hands an intent to PersonalPresenceManager and shows progress. presenceReceiver, active between
 * registerReceiver and unregisterReceiver, hides progress and on success posts or clears the
 * queued diversionNumber through DiversionService before calling UpdateCallback.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.PersonalPresenceManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.schedulers.Schedulers;
import diversion.DiversionService;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DiversionController {
    /**
     * Set by bindViews; dereferenced without a null check in populateSpinner, setPresence and the
     * listeners, so every one of them needs bindViews to have run.
     */
    private Fragment fragment = null;
    /**
     * Swallows the first onItemSelected callback, which Android delivers when the spinner lays out
     * its initial selection, so only a later user choice triggers setPresence. populateSpinner
     * replaces the adapter without resetting this flag.
     */
    boolean skipSelection = true;
    private Spinner activitySpinner;
    /**
     * Activity matched from the cursor in populateSpinner; isActivityChanged compares the user's
     * pick against it.
     */
    private UserActivity selectedActivity = null;
    private ProgressBar progressBar;
    private Cursor cursor;
    /**
     * Taken from data2 of the type-5 row, where 0 gives false and 1 gives true; any other value
     * keeps the previous state. It colours the status dot in ActivityAdapter.getView and is passed
     * to the end-time dialog.
     */
    private boolean availability = false;

    /**
     * Queued diversion for the next successful presence broadcast: null means no follow-up, an
     * empty string clears the diversion, and any other text is posted as the number.
     */
    private String diversionNumber = null;
    /**
     * Read from column data3; "never" or an empty value hides the time row in getView.
     */
    private String expiryTime = "";
    private SetPresenceEndTimeFragment endTimeFragment;
    private ImageButton expireButton;
    private LoadingStateListener listener;
    private final UpdateCallback callback;

    public DiversionController(final UpdateCallback callback) {
        super();
        this.callback = callback;
    }

    interface UpdateCallback {
        void onUpdateFinished();
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        populateSpinner(cursor);
    }

    /**
     * Checks the current row first and then walks forward, leaving the cursor on the first
     * matching row so the caller can read data1 and data2 from it. When nothing matches, the
     * cursor ends past the last row; when the cursor is closed it returns false without moving it.
     */
    private boolean hasTypeRow(final Cursor cursor, final int type) {
        if (!cursor.isClosed()) {
            final String value = Integer.toString(type);
            if (value.equals(cursor.getString(cursor.getColumnIndex("type")))) {
                return true;
            }
            while (cursor.moveToNext()) {
                if (value.equals(cursor.getString(cursor.getColumnIndex("type")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * moveToFirst must succeed before hasTypeRow, because hasTypeRow inspects the current row
     * before advancing.
     */
    private void populateSpinner(final Cursor cursor) {
        int selection = 0;
        UserActivity presenceActivity = new UserActivity();
        if (cursor != null && cursor.moveToFirst()) {
            if (hasTypeRow(cursor, 5)) {
                presenceActivity.setUserId(cursor.getString(cursor.getColumnIndex("data1")));
                int avail = cursor.getInt(cursor.getColumnIndex("data2"));
                if (avail == 0) {
                    availability = false;
                } else if (avail == 1) {
                    availability = true;
                }
            }
            // data3 is read from wherever hasTypeRow left the cursor. If no type-5 row exists, the
            // cursor sits past the end, getString throws, and expiryTime keeps its earlier value.
            if ((cursor.getColumnIndex("data3") > -1)
                    && (cursor.getColumnIndex("data3") < cursor.getColumnCount())) {
                try {
                    expiryTime = cursor.getString(cursor.getColumnIndex("data3"));
                } catch (CursorIndexOutOfBoundsException e) {
                    // cursor may be positioned past the last row
                }
            }
        }
        selectedActivity = null;
        // Copies the configured activities into a new list. The loop does not break, so if two
        // entries share an id, the last one sets selection; with no match, selection stays at
        // index 0.
        final List<UserActivity> activities = new ArrayList<>(UserConfigManager.getInstance().getActivities());
        for (int i = 0; i < activities.size(); ++i) {
            final UserActivity activity = activities.get(i);
            if (activity.getId().equals(presenceActivity.getId())) {
                selectedActivity = activity;
                if (listener != null) {
                    listener.onLoadingChanged(availability);
                }
                selection = i;
            }
        }
        // A detached fragment has no activity, so in that case the spinner keeps its old adapter.
        if (null != fragment.getActivity()) {
            final ArrayAdapter<UserActivity> adapter = new ActivityAdapter(fragment.getActivity(),
                    android.R.layout.simple_spinner_item,
                    activities);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            if (activitySpinner != null) {
                activitySpinner.setAdapter(adapter);
                activitySpinner.setSelection(selection);
            }
        }
    }

    /**
     * Turns the end-time dialog's result extras into a presence request. A missing or empty
     * selected_option does nothing. activityId comes from the bundle or else from the spinner.
     * Availability comes from the bundle, or else from the configured activity, or defaults to
     * true. An unknown activity id aborts before any state changes.
     */
    public void applyOptions(final Intent data) {
        final Bundle bundle = data.getExtras();
        if (bundle != null) {

            final String option = bundle.getString("selected_option", null);
            if (!TextUtils.isEmpty(option)) {
                String activityId = null;
                if (bundle.containsKey("activity_id")) {
                    activityId = bundle.getString("activity_id");
                } else if (getSelectedActivity() != null) {
                    activityId = getSelectedActivity().getId();
                }
                boolean availability = true;
                if (bundle.containsKey("availability")) {
                    availability = bundle.getBoolean("availability");
                } else if (activityId != null) {
                    try {
                        availability = UserConfigManager.getInstance().getActivity(activityId).isActive();
                    } catch (IllegalActivityIdException e) {
                        return;
                    }
                }
                // diversion_option defaults to 0, which forces the premapped diversion and queues
                // nothing. Option 1 queues a clear. Option 2 queues diversion_number, or null when
                // it is absent. Any other value leaves diversionNumber as it was.
                int diversion_option = 0;
                boolean forcePremappedDivert = false;
                if (bundle.containsKey("diversion_option")) {
                    diversion_option = bundle.getInt("diversion_option");
                }
                if (diversion_option == 0) {
                    diversionNumber = null;
                    forcePremappedDivert = true;
                } else if (diversion_option == 1) {
                    diversionNumber = "";
                } else if (diversion_option == 2) {
                    if (bundle.containsKey("diversion_number")) {
                        diversionNumber = bundle.getString("diversion_number");
                    } else {
                        diversionNumber = null;
                    }
                }
                // By this point diversionNumber has already been updated, even when the option
                // string matches no case.
                switch (option) {
                    case "never":
                        if (activityId != null) {
                            setPresence((AppCompatActivity) fragment.getActivity(), activityId, false, false, true, null, availability, forcePremappedDivert);
                        }
                        break;

                    case "until_next":
                        if (activityId != null) {
                            setPresence((AppCompatActivity) fragment.getActivity(), activityId, false, true, false, null, availability, forcePremappedDivert);
                        }
                        break;

                    // Example: with expiry_time_changed false, setPresence gets timed,
                    // untilnextworkday and never all false, so its else branch sends "never" as
                    // the timing.
                    case "set_end_time":
                        String expiry = null;
                        final boolean changed = bundle.getBoolean("expiry_time_changed", false);
                        if (changed) {
                            expiry = bundle.getString("expiry_time", null);
                        }
                        if (activityId != null) {
                            setPresence((AppCompatActivity) fragment.getActivity(), activityId, changed, false, false, expiry, availability, forcePremappedDivert);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns false when either side is null, so a user pick triggers no update until
     * populateSpinner has matched an activity. Example: selected "a" and picked "b" gives true.
     */
    private boolean isActivityChanged(final UserActivity activity) {
        return ((activity != null) && (selectedActivity != null) && (!TextUtils.equals(activity.getId(), selectedActivity.getId())));
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for an unbound or empty spinner, which both applyOptions and the expire button
     * handle.
     */
    private UserActivity getSelectedActivity() {
        if (activitySpinner != null && activitySpinner.getCount() > 0) {
            return (UserActivity) activitySpinner.getSelectedItem();
        }
        return null;
    }

    public void bindViews(final Fragment fragment, final View view) {
        this.fragment = fragment;
        this.expireButton = view.findViewById(R.id.activity_expire_button);
        this.progressBar = view.findViewById(R.id.progress_bar);

        // Only sync the Activity when the user actively selects a choice:
        this.skipSelection = true;
        // The initial adapter lists every configured activity; setCursor later replaces it with
        // one carrying the cursor-derived selection.
        this.activitySpinner = view.findViewById(R.id.activity_spinner);
        final ActivityAdapter adapter = new ActivityAdapter(fragment.getActivity(),
                android.R.layout.simple_spinner_item,
                UserConfigManager.getInstance().getActivities());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(adapter);
        // selectedActivity is non-null here only if populateSpinner ran under an earlier
        // bindViews, so this restores the choice when views are rebound. indexOfActivity falls
        // back to 0.
        if (selectedActivity != null) {
            activitySpinner.setSelection(adapter.indexOfActivity(selectedActivity.getId()));
        }
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                if (skipSelection) {
                    skipSelection = false;
                } else {
                    final UserActivity activity = (UserActivity) activitySpinner.getSelectedItem();
                    if (isActivityChanged(activity)) {
                        // All timing flags are false, so setPresence sends "never". Availability
                        // follows the chosen activity's own isActive, and the premapped diversion
                        // is not forced.
                        setPresence((AppCompatActivity) DiversionController.this.fragment.getActivity(), activity.getId(), false, false, false, null, activity.isActive(), false);
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
                // not interesting
            }
        });

        // Opens the end-time dialog preloaded with the current expiry, activity and availability.
        // Request code 1000 routes its result to the hosting fragment as target.
        this.expireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                endTimeFragment = new SetPresenceEndTimeFragment();
                final Bundle bundle = new Bundle();
                bundle.putString("expiry_time", expiryTime);
                final UserActivity activity = getSelectedActivity();
                if (activity != null) {
                    bundle.putString("activity_id", activity.getId());
                }
                bundle.putBoolean("availability", availability);
                bundle.putBoolean("contacts_presence", false);
                endTimeFragment.setArguments(bundle);
                endTimeFragment.show(DiversionController.this.fragment.getParentFragmentManager().beginTransaction(), "endtimefragment");
                endTimeFragment.setTargetFragment(DiversionController.this.fragment, 1000);
            }
        });

        // Dims the button while pressed. Returning false lets the click listener still receive the
        // tap.
        this.expireButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        expireButton.setAlpha(.5f);
                        break;

                    case MotionEvent.ACTION_UP:

                    // ACTION_UP falls through to here, so both release and cancel restore full
                    // opacity.
                    case MotionEvent.ACTION_CANCEL: {

                        expireButton.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
        });


    }

    /**
     * An empty activityId returns silently, and without network only a toast is shown. Both
     * network branches send the same intent except for set_timed: timed passes expiry (possibly
     * null), and the other flags pass "nextworkingday" or "never". With no flag set, "never" is
     * sent. Progress stays visible until presenceReceiver reports a state.
     */
    public void setPresence(final AppCompatActivity act, final String activityId, final boolean timed, final boolean untilnextworkday, final boolean never, final String expiry, final boolean availability, final boolean forceDiversion) {
        if (TextUtils.isEmpty(activityId)) {
            return;
        }

        if (DateFormatter.isNetworkAvailable(act)) {
            if (timed || untilnextworkday || never) {
                final Intent intent = new Intent(fragment.getActivity(), MainFragmentActivity.class);
                intent.setAction(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
                intent.putExtra("set_act", activityId);
                intent.putExtra("set_availability", availability);
                if (timed) {
                    intent.putExtra("set_timed", expiry);
                } else if (untilnextworkday) {
                    intent.putExtra("set_timed", "nextworkingday");
                } else if (never) {
                    intent.putExtra("set_timed", "never");

                }
                intent.putExtra("forcePremappedDiversion", forceDiversion);
                // Limits delivery of the intent to this app's own package.
                intent.setPackage(act.getPackageName());
                PersonalPresenceManager.getInstance().updatePresence(intent);
                showProgress();
            } else {
                final Intent intent = new Intent(fragment.getActivity(), MainFragmentActivity.class);
                intent.setAction(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
                intent.putExtra("set_act", activityId);
                intent.putExtra("set_timed", "never");
                intent.putExtra("set_availability", availability);
                intent.putExtra("forcePremappedDiversion", forceDiversion);
                intent.setPackage(act.getPackageName());
                PersonalPresenceManager.getInstance().updatePresence(intent);
                showProgress();
            }
        } else {
            EvrizoAlertsManager.getInstance().showToast(act.getString(R.string.notification_no_network));
        }
    }

    public void setListener(final LoadingStateListener listener) {
        this.listener = listener;
    }

    /**
     * An inner class, so getView reads the controller's current availability and expiryTime rather
     * than per-item state.
     */
    public class ActivityAdapter extends ArrayAdapter<UserActivity> {

        /**
         * The entry with this id is drawn without a status dot, and its drop-down row is always
         * freshly inflated.
         */
        public final String placeholderId = "NO_ACTIVITY_SET";

        public ActivityAdapter(@NonNull final Context context,
                               final int resource,
                               @NonNull final Collection<UserActivity> objects) {
            super(context, resource);
            // Copies the collection into a LinkedList before adding, so the adapter does not hold
            // the caller's collection.
            addAll(new LinkedList<>(objects));
        }

        /**
         * Linear search that returns 0 when no entry matches, which is the same result as a match
         * on the first item. activityId must be non-null because equals is called on it.
         */
        public int indexOfActivity(final String activityId) {
            for (int i = 0; i < getCount(); ++i) {
                final UserActivity activity = getItem(i);
                if ((activity != null) && (activityId.equals(activity.getId()))) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            final UserActivity activity = super.getItem(position);
            View view = convertView;
            // A recycled view is reused unless the row is the placeholder; the placeholder row
            // gets a fresh layout so that no status dot from an earlier row carries over.
            if (activity != null && (view == null || placeholderId.equals(activity.getId()))) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_custom_selected_layout, null);
            }

            if (activity != null) {
                final TextView text1View = view.findViewById(R.id.text1);
                text1View.setText(activity.getName());
            }

            if ((activity != null) && (!(placeholderId.equals(activity.getId())))) {
                final CircleImageView imageView = view.findViewById(R.id.image1);
                imageView.setVisibility(View.VISIBLE);
                if (activity.isActive()) {
                    imageView.setImageResource(R.drawable.ic_presence_green);
                } else {
                    imageView.setImageResource(R.drawable.ic_presence_red);
                }
            }

            // 10dp padding on the left, top and bottom
            final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getContext().getResources().getDisplayMetrics());
            view.setPadding(px, px, view.getPaddingRight(), px);

            return view;

        }

        /**
         * The closed spinner shows the controller-wide availability dot and expiry row, not the
         * selected item's own isActive.
         */
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_custom_selected_layout, null);
            }
            ((TextView) view.findViewById(R.id.text1)).setTextColor(ContextCompat.getColor(getContext(), R.color.menu_text_color));
            ((TextView) view.findViewById(R.id.text2)).setTextColor(ContextCompat.getColor(getContext(), R.color.menu_text_color));
            final UserActivity activity = super.getItem(position);
            ((TextView) view.findViewById(R.id.text1)).setText(activity.getName());

            final CircleImageView imageView = view.findViewById(R.id.image1);
            imageView.setVisibility(View.VISIBLE);
            if (availability) {
                imageView.setImageResource(R.drawable.ic_presence_green);
            } else {
                imageView.setImageResource(R.drawable.ic_presence_red);
            }

            // No expiry, or "never", fades the time row out and removes it from layout.
            if (("never".equals(expiryTime)) || (TextUtils.isEmpty(expiryTime))) {
                view.findViewById(R.id.time_layout).setAnimation(UiUtils.createFadeOutAnimation(150));
                view.findViewById(R.id.time_layout).setVisibility(View.GONE);
            } else {
                final TextView text2View = view.findViewById(R.id.text2);
                text2View.setVisibility(View.VISIBLE);
                // Parses the stored expiry string and reformats it for display in the application
                // context.
                text2View.setText(DateFormatter.format(DateFormatter.parse(expiryTime), EvrizoApplication.getInstance()));
                view.findViewById(R.id.time_layout).setAnimation(UiUtils.createFadeInAnimation(150));
                view.findViewById(R.id.time_layout).setVisibility(View.VISIBLE);
            }

            return view;


        }

    }

    /**
     * Listens for "PRESENCE_SYNC_STATE" broadcasts; only intents carrying a state extra are
     * handled, and each handled state hides progress.
     */
    private final BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.hasExtra("state")) {
                switch (intent.getIntExtra("state", -1)) {
                    // update failed
                    case 258:
                        hideProgress();
                        if (intent.hasExtra("reson")) {
                            final String reason = intent.getStringExtra("reson");
                            if (!TextUtils.isEmpty(reason)) {
                                // For this reason the user config is requested again, and after
                                // 1000 ms a PresenceFragmentNew host refreshes everything.
                                if (reason.equalsIgnoreCase("contact.presence.invalid.activity")) {
                                    UserConfigManager.getInstance().requestUpdate();
                                    EvrizoApplication.runOnMainThreadDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (fragment instanceof PresenceFragmentNew) {
                                                ((PresenceFragmentNew) fragment).refreshAll();
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                        }
                        hideProgress();
                        break;
                    // update succeeded
                    case 257:
                        hideProgress();
                        // On success, UpdateCallback fires either directly or, when a diversion is
                        // queued, only after the diversion request completes.
                        if (diversionNumber != null) {
                            updateDiversion(diversionNumber);
                            // Cleared so that a later success broadcast does not repeat the same
                            // diversion.
                            diversionNumber = null;
                        } else {
                            callback.onUpdateFinished();

                        }
                        break;
                    default:
                        hideProgress();
                        break;
                }
            }
        }
    };

    /**
     * Must be paired with unregisterReceiver, or updates arriving while unbound are missed or leak
     * the receiver.
     */
    public void registerReceiver() {
        EvrizoApplication.getInstance().registerReceiver(presenceReceiver, new IntentFilter("PRESENCE_SYNC_STATE"));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * calling this twice is harmless.
     */
    public void unregisterReceiver() {
        try {
            EvrizoApplication.getInstance().unregisterReceiver(presenceReceiver);
        } catch (final IllegalArgumentException ex) {
            // ignore
        }
    }

    /**
     * Posts the number on the io scheduler and observes on the main thread, since the callbacks
     * touch views. onError hides progress but skips UpdateCallback.
     */
    private void applyDiversion(final String number) {
        showProgress();
        final Observer<String> observer = new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull final Disposable d) {
                // Nothing to set up
            }

            @Override
            public void onNext(final String value) {
                // Nothing to do here
            }

            @Override
            public void onError(@NonNull final Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {
                hideProgress();
                callback.onUpdateFinished();
            }
        };

        DiversionService.INSTANCE
                .postDiversionNumber(number)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Same flow as applyDiversion but clears the number; UpdateCallback runs only on completion,
     * not on error.
     */
    private void clearDiversion() {
        showProgress();
        final Observer<String> observer = new Observer<String>() {
            @Override
            public void onSubscribe(@NonNull final Disposable d) {
                // Nothing to set up
            }

            @Override
            public void onNext(final String value) {
                // Nothing to do here
            }

            @Override
            public void onError(@NonNull final Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {
                hideProgress();
                callback.onUpdateFinished();
            }
        };

        DiversionService.INSTANCE.clearDiversionNumber()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * A null or empty number clears the diversion instead of posting it.
     */
    private void updateDiversion(final String number) {
        if (!TextUtils.isEmpty(number)) {
            applyDiversion(number);
        } else {
            clearDiversion();
        }
    }

    /**
     * Queues a diversion to apply after the next successful presence broadcast, overriding any
     * value applyOptions set.
     */
    public void setDiversionNumber(final String number) {
        diversionNumber = number;
    }

}
