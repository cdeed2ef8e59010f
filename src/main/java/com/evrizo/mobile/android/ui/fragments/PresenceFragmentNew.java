/*
 * Fragment screen that lists presence shortcuts beneath a header row holding the current activity,
 * outbound caller id and call diversion views, and that applies, creates, edits and deletes
 * shortcuts. One RecyclerView adapter serves everything: position 0 is bound by wiring the
 * activity, caller id and diversion views, position 1 is an add row, and later positions are
 * shortcut rows tagged with their ShortcutDTO. Shortcut lists come from ShortcutRepository on an
 * io thread and are handled on the main thread, while diversion state and the activity cursor come
 * from PresenceViewModel as LiveData. Dialog fragments report back through onActivityResult under
 * three request codes, and each successful create, update or delete reloads the list. Add-row taps
 * and diversion taps share one debounce timestamp, and registrations made in onResume or during
 * setup are undone in onStop.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.schedulers.Schedulers;

import com.evrizo.mobile.android.ConnectionListener;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.PersonalPresenceManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutAvailability;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutDTO;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutsDTO;

import de.hdodenhof.circleimageview.CircleImageView;
import logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import shortcuts.ShortcutRepository;
import io.reactivex.disposables.Disposable;
import app.ui.UiUtils;
import app.event.viewmodel.PresenceViewModel;

import java.util.ArrayList;

/**
 * Shows the user's presence activity, caller id, call diversion and presence shortcuts. It
 * refreshes when shown while online, on connection changes, on swipe-to-refresh and when the
 * diversion controller finishes an update.
 */
public class PresenceFragmentNew
    extends BaseFragment
    implements ConnectionListener, SwipeRefreshLayout.OnRefreshListener, DiversionController.UpdateCallback
{
    private final String logTag = "PresenceFragmentNew";
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request code given to every ShortcutAddEditFragment through setTargetFragment;
     * onActivityResult dispatches on it together with result codes 1 to 4.
     */
    protected final int requestCodeEdit = 1000;
    /**
     * Matched in onActivityResult only together with result code 1 and a non-null intent, which is
     * then passed to the caller id helper.
     */
    protected final int requestCodeCallerId = 1001;
    /**
     * Request code for CallDiversionDialogFragment; a RESULT_OK reply makes onActivityResult call
     * refreshDiversion.
     */
    protected final int requestCodeDiversion = 1002;
    private View rootView;
    private PresenceViewModel viewModel;
    private ShortcutAdapter shortcutAdapter;
    private ImageButton addShortcutButton;
    /**
     * Shared by isDebounced for the add row and the diversion view, so a tap on one within a
     * second of an accepted tap on the other is ignored. Because it starts at construction time,
     * taps in the first second after the fragment is created are ignored too.
     */
    private long lastClickTime = System.currentTimeMillis();
    private boolean updatesSuspended = false;
    private LoadingStateListener presenceCallback;
    private RecyclerView shortcutsRecycler = null;
    /**
     * Lazily filled cache read only by getActivityName for name lookups.
     */
    private ArrayList<UserActivity> activities = null;
    /**
     * Looked up in setupDiversionView; it stays null until the header row is first bound, and
     * refreshDiversion and setDiversionEnabled return early while it is null.
     */
    private View diversionView = null;
    /**
     * Created on the first bind of the header row and kept across rebinds; uses outside
     * setupActivityView check for null because lifecycle and connection callbacks can arrive
     * before that bind.
     */
    private OutboundCallerIdHelper callerIdPresenter = null;
    private DiversionController activityViewPresenter = null;

    public PresenceFragmentNew()
    {
        super();
    }

    /**
     * Called by DiversionController through UpdateCallback once its update is done, so the
     * diversion rows are reloaded to reflect the change.
     */
    @Override
    public void onUpdateFinished() {
        refreshDiversion();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return createFragmentView(inflater, container);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Asks UserConfigManager for fresh configuration on every configuration change this
        // fragment receives.
        UserConfigManager.getInstance().requestUpdate();
    }

    @Override
    public void onConnected()
    {
        Logger2.debug(logTag, "onConnected()");
        PersonalPresenceManager.getInstance().requestUpdate(true, false);
        refreshAll();
    }

    @Override
    public void onDisconnected()
    {
        Logger2.debug(logTag, "onDisconnected()");
        if (callerIdPresenter != null) {
            callerIdPresenter.loadCallerId();
        }
        refreshDiversion();
    }

    @Override
    public void onRefresh()
    {
        // A presence update is requested only while the fragment is attached to an activity;
        // shortcuts and caller id reload either way.
        if (getActivity() != null) {
            Intent intent = new Intent(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
            intent.setPackage(getActivity().getPackageName());
            PersonalPresenceManager.getInstance().requestUpdate(true, false);
        }
        refreshAll();

        // The spinner stops on a fixed 2000 ms timer, not when the loads finish, so it can stop
        // before or after the data arrives.
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    public void setUpdatesSuspended(boolean suspended)
    {
        this.updatesSuspended = suspended;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers for connection callbacks, then the controller's receiver and the caller id
        // reload; both presenters are null until the header row has been bound, so a resume before
        // that bind only adds the listener.
        EvrizoApplication.getInstance().addListener(this);

        if (activityViewPresenter != null) {
            activityViewPresenter.registerReceiver();
        }
        if (callerIdPresenter != null) {
            callerIdPresenter.loadCallerId();
            callerIdPresenter.updateVisibility();
        }
    }

    @Override
    public void onStop()
    {
        // Undoes the registrations made in onResume; doing it in onStop rather than onPause keeps
        // updates flowing while the fragment is paused but still visible.
        super.onStop();
        if (activityViewPresenter != null) {
            activityViewPresenter.unregisterReceiver();
        }
        EvrizoApplication.getInstance().removeListener(this);
    }

    public void setPresenceListener(LoadingStateListener callback)
    {
        // Stored so setupActivityView can hand it to a controller created later, and forwarded at
        // once when the controller already exists, so the call works before or after the first
        // bind.
        this.presenceCallback = callback;
        if (activityViewPresenter != null) {
            activityViewPresenter.setListener(callback);
        }
    }

    public void refreshAll()
    {
        // Shortcuts load asynchronously; the caller id reloads only once its helper exists.
        // Diversion is refreshed through its own path.
        loadShortcuts();
        if (callerIdPresenter != null) {
            callerIdPresenter.loadCallerId();
        }
    }

    public void setDiversionEnabled(boolean enabled)
    {
        // Has no effect until the diversion view has been found; refreshDiversion calls this with
        // false while offline and with true before fetching.
        if (null == this.diversionView) {
            return;
        }

        if (enabled) {
            this.diversionView.setAlpha(1.0f);
            this.diversionView.setClickable(true);
        } else {
            this.diversionView.setAlpha(0.5f);
            this.diversionView.setClickable(false);
        }
    }

    /**
     * Fades a row's background from the selected color to transparent over 200 ms once the
     * long-press popup closes. setBackgroundColor replaces the row's selector drawable, so the end
     * listener puts slide_menu_item_selector back to restore normal pressed feedback.
     */
    private void highlightRow(final View row)
    {
        Integer colorFrom = ContextCompat.getColor(EvrizoApplication.getInstance(),
                R.color.slide_menu_left_selected);
        Integer colorTo = ContextCompat.getColor(EvrizoApplication.getInstance(),
                android.R.color.transparent);

        // ArgbEvaluator interpolates each color channel separately, so the fade passes through
        // intermediate tints instead of jumping between the two colors.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom,
                colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                row.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator arg0) {}
            @Override public void onAnimationRepeat(Animator arg0) {}
            @Override public void onAnimationEnd(Animator arg0) {
                row.setBackgroundResource(R.drawable.slide_menu_item_selector);
            }
            @Override public void onAnimationCancel(Animator arg0) {}
        });

        colorAnimation.setDuration(200L);
        colorAnimation.start();
    }

    /**
     * Has no effect until an adapter is set. The empty label is shown while the adapter holds no
     * shortcut rows beyond the header and add rows.
     */
    private void updateEmptyView(View view)
    {

        if (this.shortcutsRecycler.getAdapter() != null) {

            // Example: a list of 2 entries (header and add row) shows the empty label, while 3
            // entries hide it.
            if (this.shortcutsRecycler.getAdapter().getItemCount() <= 2) {
                view.findViewById(R.id.shortcuts_empty).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.shortcuts_empty).setVisibility(View.GONE);
            }
        }

    }

    // Ignores clicks that follow the previous one within a second
    private boolean isDebounced()
    {
        long thisClickTime = System.currentTimeMillis();
        // Example: taps at 0 ms and 600 ms make the second return true and leave lastClickTime at
        // 0, so a third tap at 1100 ms is accepted.
        if ((thisClickTime - this.lastClickTime) < 1000) {
            return true;
        }

        this.lastClickTime = thisClickTime;
        return false;
    }

    /**
     * Resolves a shortcut's activity id to its display name by a linear search of the cached list;
     * the first match wins and null is returned when nothing matches, which the binder shows as an
     * empty name.
     */
    private String getActivityName(String id)
    {
        /*
         * Get the Activity that associated with this shortcut
         */
        if ((this.activities == null) || (this.activities.size() == 0)) {
            // Refilled only while the cache is null or empty, so once it holds entries it is never
            // reloaded from UserConfigManager and later changes to the activities are not seen
            // here.
            this.activities = new ArrayList<UserActivity>(UserConfigManager.getInstance()
                    .getActivities());
        }

        if (this.activities.size() > 0) {
            for (int i = 0; i < this.activities.size(); i++) {
                UserActivity activity = this.activities.get(i);
                if (id.equals(activity.getId())) {
                    return activity.getName();
                }
            }
        }

        return null;
    }
    
    /**
     * Finds the diversion view inside the header row, routes its clicks to showDiversionDialog and
     * loads the current diversion. It runs on each header bind, so the click listener is replaced
     * and a new fetch starts every time that row is rebound.
     */
    private void setupDiversionView(View view) {
        this.diversionView = view.findViewById(R.id.diversion_view);
        this.diversionView.setOnClickListener((v) -> {
            showDiversionDialog(v);
        });

        refreshDiversion();
    }

    /**
     * Wires the header row: creates the DiversionController and OutboundCallerIdHelper once, binds
     * them to this row's views on every call, connects the view model's cursor LiveData to the
     * controller, and sets up diversion and the add button's press feedback. It runs from
     * onBindViewHolder for position 0, so it repeats whenever that row is rebound, including after
     * each notifyDataSetChanged.
     */
    private void setupActivityView(View view)
    {
        View activityView = view.findViewById(R.id.activity_view_layout);
        if (this.activityViewPresenter == null) {
            this.activityViewPresenter = new DiversionController(this);
            // onResume registers the receiver only for a presenter that exists by then; one made
            // after the fragment resumed registers here (onStop unregisters either).
            if (isResumed()) {
                this.activityViewPresenter.registerReceiver();
            }
        }
        // Binding on every call keeps the controller pointed at the views currently shown for
        // position 0, since RecyclerView may hand over a different view when the row is rebound.
        this.activityViewPresenter.bindViews(this, activityView);
        // The observer is tied to this fragment's lifecycle, and the controller exists by this
        // point, so onActivityCursorChanged can use it without a null check.
        viewModel.getCursorLiveData().observe(this, (cursor) -> {
            onActivityCursorChanged(cursor);
        });
        // Passes the stored listener, which is still null if setPresenceListener has not been
        // called yet.
        activityViewPresenter.setListener(this.presenceCallback);
        View callerIdView = view.findViewById(R.id.caller_id_layout);
        if (this.callerIdPresenter == null) {
            this.callerIdPresenter = new OutboundCallerIdHelper();
            // onResume and onConnected come before this first bind, so it loads the caller id.
            this.callerIdPresenter.bindViews(this, callerIdView);
            this.callerIdPresenter.loadCallerId();
        }
        this.callerIdPresenter.bindViews(this, callerIdView);
        setupDiversionView(view);
        // Press feedback only: the button dims to half opacity while pressed, and returning false
        // lets the click listener set in createFragmentView still fire.
        this.addShortcutButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            addShortcutButton.setAlpha(0.5f);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            addShortcutButton.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });

        // Runs on every bind so the caller id row's visibility follows the current state after the
        // views are rebound.
        callerIdPresenter.updateVisibility();
    }

    /**
     * Inflates presence_menu_new through an inflater cloned with a ContextThemeWrapper, so the
     * layout takes MyActionbarTheme whatever the host activity's theme is. It then gets the
     * fragment-scoped view model, sets up swipe-to-refresh and gives the adapter its first list
     * before any shortcuts are loaded.
     */
    private View createFragmentView(LayoutInflater inflater, ViewGroup container)
    {

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                R.style.MyActionbarTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        this.rootView = localInflater.inflate(R.layout.presence_menu_new, container, false);

        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance is
        // returned across configuration changes for as long as the fragment lives.
        this.viewModel = new ViewModelProvider(this).get(PresenceViewModel.class);
        shortcutsRecycler = this.rootView.findViewById(R.id.shortcuts_recyclerview);
        this.addShortcutButton = this.rootView.findViewById(R.id.add_new_shortcut_button);

        swipeRefreshLayout = this.rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        // The list object passed here is the one replaceShortcuts later clears and refills, so the
        // adapter keeps this same instance for its whole life.
        this.shortcutAdapter = new ShortcutAdapter(this.viewModel.buildShortcutList(null));

        this.shortcutsRecycler.setAdapter(this.shortcutAdapter);
        this.updateEmptyView(this.rootView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.shortcutsRecycler.setLayoutManager(layoutManager);
        this.shortcutsRecycler.setItemAnimator(new DefaultItemAnimator());

        // Opens an empty ShortcutAddEditFragment whose results come back to onActivityResult under
        // requestCodeEdit.
        this.addShortcutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShortcutAddEditFragment addeditfragment = new ShortcutAddEditFragment();
                addeditfragment.show(getParentFragmentManager().beginTransaction(), "addeditfragment");
                addeditfragment.setTargetFragment(PresenceFragmentNew.this, requestCodeEdit);
            }
        });



        return this.rootView;
    }

    private boolean isAvailableStatus(ShortcutAvailability availability)
    {
        // Only DoNotDisturb counts as unavailable; every other value, including null, returns true
        // and gets the green presence icon.
        if (availability == ShortcutAvailability.DoNotDisturb) {
            return false;
        }

        return true;
    }

    /**
     * Adapter over one list whose indexes equal adapter positions: getItemCount returns the full
     * list size and onBindViewHolder reads shortcuts.get(i) for positions above 1, so the entries
     * at indexes 0 and 1 stand for the header and add rows.
     */
    public class ShortcutAdapter
        extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder>
    {
        private ArrayList<ShortcutDTO> shortcuts;

        public ShortcutAdapter(ArrayList<ShortcutDTO> shortcuts)
        {
            this.shortcuts = shortcuts;
        }

        @Override
        public int getItemCount()
        {
            // A null list counts as empty, which shows no rows at all, not even the header.
            if (this.shortcuts == null) {
                return 0;
            }
            return this.shortcuts.size();
        }

        public class ShortcutViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public TextView titleView;
            public ImageView iconView;
            public TextView activityNameView;
            public ImageView warningView;
            public CircleImageView avatarView;

            public ShortcutViewHolder(View v)
            {
                super(v);
                if ((getItemViewType() != 0) && (getItemViewType() != 1)) {
                    this.iconView = v.findViewById(R.id.shortcut_icon);
                    this.titleView = v.findViewById(R.id.shortcut_title);
                    this.activityNameView = v.findViewById(R.id.shortcut_activity_name);
                    this.avatarView = v.findViewById(R.id.image1);
                    this.warningView = v.findViewById(R.id.shortcut_warning);
                }
                // Click and long-click handlers go on every row type; each handler checks the
                // adapter position, so taps on the header row do nothing.
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);

            }

            @Override
            public void onClick(final View view)
            {
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the adapter is
                // being updated; that value matches neither branch, so the tap is ignored.
                if (this.getAdapterPosition() == 1) {
                    if (isDebounced()) {
                        return;
                    }
                    final ShortcutAddEditFragment addeditfragment = new ShortcutAddEditFragment();
                    addeditfragment.show(getParentFragmentManager().beginTransaction(), "addeditfragment");
                    addeditfragment.setTargetFragment(PresenceFragmentNew.this, requestCodeEdit);
                } else if (this.getAdapterPosition() > 1) {
                    // The tag is the ShortcutDTO that onBindViewHolder set on this item view,
                    // which is the same view the listener was attached to.
                    ShortcutDTO shortcut = (ShortcutDTO)view.getTag();
                    // When the shortcut's activity no longer exists, the user is warned and the
                    // editor opens with this shortcut instead of applying it.
                    if (!hasActivity(shortcut.getActivityId())) {
                        EvrizoAlertsManager.getInstance()
                                .showToast(getString(R.string.shortcut_warning_message));
                        final ShortcutAddEditFragment addeditfragment
                                = new ShortcutAddEditFragment();
                        Bundle args = new Bundle();
                        // The shortcut travels as the "shortcut" argument, which requires
                        // ShortcutDTO to be Parcelable.
                        args.putParcelable("shortcut", (Parcelable)this.itemView.getTag());
                        addeditfragment.setArguments(args);
                        addeditfragment.show(getParentFragmentManager().beginTransaction(), "addeditfragment");
                        addeditfragment.setTargetFragment(PresenceFragmentNew.this, requestCodeEdit);
                        return;
                    }
                    String timeStr;
                    boolean timed;
                    boolean untilNextWorkingDay;
                    boolean noEndTime;
                    // Maps the duration type to the arguments setPresence expects. Example: a
                    // Minutes shortcut gives DateFormatter's text for its minutes with timed set;
                    // NoEndTime and UntilNextWorkingDay pass fixed strings and set only their own
                    // flag; any other type passes null text with all three flags false.
                    switch (shortcut.getDurationType()) {
                        case Minutes:
                            timeStr = DateFormatter.formatMinutes((int)shortcut.getDurationMinutes());
                            timed = true;
                            untilNextWorkingDay = false;
                            noEndTime = false;
                            break;
                        case NoEndTime:
                            timeStr = "never";
                            noEndTime = true;
                            timed = false;
                            untilNextWorkingDay = false;
                            break;
                        case UntilNextWorkingDay:
                            timeStr = "nextworkingday";
                            untilNextWorkingDay = true;
                            timed = false;
                            noEndTime = false;
                            break;
                        default:
                            timeStr = null;
                            timed = false;
                            untilNextWorkingDay = false;
                            noEndTime = false;
                            break;
                    }
                    try
                    {
                        UserConfigManager.getInstance().getActivity(shortcut.getActivityId());
                    }
                    catch (IllegalActivityIdException e)
                    {
                    }

                    // Availability becomes a boolean that is false only for DoNotDisturb, and the
                    // last argument is true only when the diversion mode is the first constant of
                    // its enum.
                    PresenceFragmentNew.this.activityViewPresenter.setPresence(
                            (AppCompatActivity)PresenceFragmentNew.this.getActivity(),
                            shortcut.getActivityId(), timed, untilNextWorkingDay, noEndTime,
                            timeStr,
                            isAvailableStatus(shortcut.getAvailability()),
                            shortcut.getActivityDiversionMode().ordinal() == 0);

                    // Diversion follows the shortcut's mode: null for DoNotChangeDiversion, an
                    // empty string for ClearDiversion and the shortcut's own number for
                    // SetDiversion; any other mode leaves the controller's diversion number alone.
                    switch (shortcut.getActivityDiversionMode()) {
                        case DoNotChangeDiversion:
                            PresenceFragmentNew.this.activityViewPresenter.setDiversionNumber(null);
                            break;
                        case ClearDiversion:
                            PresenceFragmentNew.this.activityViewPresenter.setDiversionNumber("");
                            break;
                        case SetDiversion:
                            PresenceFragmentNew.this.activityViewPresenter.setDiversionNumber(shortcut.getDiversionPhoneNumber());
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public boolean onLongClick(final View view)
            {
                // Only shortcut rows get the edit and delete popup; the method returns true for
                // every row, so a long press is never followed by a click.
                if (this.getAdapterPosition() > 1) {
                    PopupMenu popup = new PopupMenu(PresenceFragmentNew.this.getActivity(), view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Edit opens the editor with the row's ShortcutDTO, and its result
                            // returns under requestCodeEdit.
                            if (item.getItemId() == R.id.item_edit) {
                                final ShortcutAddEditFragment addeditfragment
                                        = new ShortcutAddEditFragment();
                                Bundle args = new Bundle();
                                args.putParcelable("shortcut", (Parcelable)itemView.getTag());
                                addeditfragment.setArguments(args);
                                addeditfragment.show(getParentFragmentManager().beginTransaction(), "addeditfragment");
                                addeditfragment.setTargetFragment(PresenceFragmentNew.this,
                                        requestCodeEdit);
                                return true;
                            } else if (item.getItemId() == R.id.item_delete) {
                                // Delete goes through a confirmation dialog; a row with no tag is
                                // skipped.
                                ShortcutDTO data = (ShortcutDTO)itemView.getTag();
                                if (data != null) {
                                    requestDelete(data);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    popup.inflate(R.menu.presence_shortcut_menu);
                    popup.show();
                    // The row keeps a flat selected color while the popup is open; the dismiss
                    // listener then has highlightRow fade it out and restore the selector, however
                    // the popup is closed.
                    view.setBackgroundColor(ContextCompat.getColor(EvrizoApplication.getInstance(),
                                    R.color.slide_menu_left_selected));

                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

                        @Override
                        public void onDismiss(PopupMenu menu) {
                            highlightRow(view);
                        }
                    });

                }
                return true;
            }
        }

        /**
         * Binds by view type: the header re-runs setupActivityView, the add row needs no
         * per-position data, and shortcut rows get title, icon, warning, summary text and
         * availability dot, then carry their ShortcutDTO as the item view's tag for the click
         * handlers.
         */
        @Override
        public void onBindViewHolder(ShortcutViewHolder shortcutViewHolder, int i)
        {
            if (shortcutViewHolder.getItemViewType() == 0) {
                // setup activity views
                setupActivityView(shortcutViewHolder.itemView);
            } else if (shortcutViewHolder.getItemViewType() == 1) {
            } else if (shortcutViewHolder.getItemViewType() > 1) {
                ShortcutDTO shortcut = this.shortcuts.get(i);
                // A null or empty name shows the unnamed_shortcut string.
                shortcutViewHolder.titleView.setText(TextUtils.isEmpty(shortcut.getName())
                        ? getString(R.string.unnamed_shortcut) : shortcut.getName());

                String name = shortcut.getImageId();
                // The image id is resolved by name as a drawable in the app's package;
                // getIdentifier returns 0 when no such drawable exists, which selects
                // ic_shortcut_unknown.
                int resourceId = getResources().getIdentifier(name, "drawable",
                        PresenceFragmentNew.this.getActivity().getPackageName());
                if (resourceId > 0) {
                    shortcutViewHolder.iconView.setVisibility(View.VISIBLE);
                    shortcutViewHolder.iconView.setImageResource(resourceId);
                } else {
                    shortcutViewHolder.iconView.setImageResource(R.drawable.ic_shortcut_unknown);
                }

                UserActivity activity = null;
                String timeStr = null;
                // The name comes from getActivityName's cached list; a null result prints as an
                // empty name.
                String activityName = getActivityName(this.shortcuts.get(i).getActivityId());
                try
                {
                    // If getActivity throws IllegalActivityIdException the exception is swallowed
                    // and activity stays null, which shows the warning icon.
                    activity = UserConfigManager.getInstance()
                            .getActivity(this.shortcuts.get(i).getActivityId());
                }
                catch (IllegalActivityIdException e)
                {
                }
                if (activity != null) {
                    shortcutViewHolder.warningView.setVisibility(View.INVISIBLE);
                } else {
                    shortcutViewHolder.warningView.setVisibility(View.VISIBLE);
                }

                // The list shows formatDuration's compact text, while applying a shortcut uses
                // DateFormatter.formatMinutes; NoEndTime and any other type show no duration.
                switch (shortcut.getDurationType()) {
                    case Minutes:
                        timeStr = formatDuration((int)shortcut.getDurationMinutes());
                        break;
                    case UntilNextWorkingDay:
                        timeStr = getResources().getString(R.string.until_next_workday);
                        break;
                    default:
                        timeStr = "";
                }

                // Example: activity "Meeting" with 90 minutes gives "Meeting ~1h 30m"; with no
                // matching activity and no duration the text is a single space.
                shortcutViewHolder.activityNameView.setText((activityName != null ? activityName : "")
                        + " " + (timeStr != null ? timeStr : ""));

                boolean isAvailable = isAvailableStatus(shortcut.getAvailability());
                shortcutViewHolder.avatarView.setVisibility(View.VISIBLE);

                if (isAvailable) {
                    shortcutViewHolder.avatarView.setImageResource(R.drawable.ic_presence_green);
                } else {
                    shortcutViewHolder.avatarView.setImageResource(R.drawable.ic_presence_red);
                }
                // setCompoundDrawablePadding takes pixels, so this gap does not scale with screen
                // density.
                shortcutViewHolder.activityNameView.setCompoundDrawablePadding(10);
                shortcutViewHolder.itemView.setTag(shortcut);
            }
        }

        /**
         * Clears and refills the adapter's existing list in place; callers must follow with
         * notifyDataSetChanged, as loadShortcuts does. If the argument were the adapter's own
         * list, clearing it first would leave both empty.
         */
        public void replaceShortcuts(ArrayList<ShortcutDTO> shortcuts)
        {
            if (this.shortcuts.size() > 0) {
                this.shortcuts.clear();
            }
            this.shortcuts.addAll(shortcuts);
        }

        @Override
        public ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view;
            // Inflates right_menu_presence_layout for the header, add_new_shortcut_row for the add
            // row and presence_shortcut_row for every shortcut row.
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.right_menu_presence_layout, parent, false);
            } else if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.add_new_shortcut_row, parent, false);
                // The plus icon is chosen by whether UiUtils counts menu_text_color as dark, so
                // the icon is picked to suit the menu's text color.
                boolean darkBG = UiUtils.isDarkBackground(
                        ContextCompat.getColor(getContext(), R.color.menu_text_color));
                ImageButton addView = view.findViewById(R.id.add_new_shortcut_button);
                if (darkBG) {
                    addView.setImageResource(R.drawable.ic_shortcut_plus_b);
                } else {
                    addView.setImageResource(R.drawable.ic_shortcut_plus_w);
                }
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.presence_shortcut_row, parent, false);
            }
            ShortcutViewHolder vh = new ShortcutAdapter.ShortcutViewHolder(view);
            return vh;
        }

        /**
         * Turns minutes into short approximate text: the largest non-zero unit plus at most one
         * next smaller unit, dropping the rest. Examples: 45 gives "~45m", 90 gives "~1h 30m",
         * 1500 gives "~1d 1h", 11600 gives "~1w 1d"; 0 or any negative value gives an empty
         * string.
         */
        public String formatDuration(int minutes)
        {
            String result = "";

            int mins = minutes % 60;
            int hrs = minutes / 60;
            int h = hrs % 24;
            int days = hrs / 24;
            int d = days % 7;
            int weeks = days / 7;

            // Weeks drop hours and minutes, so 10140 (one week and one hour) still shows "~1w".
            if (weeks > 0) {
                result = "~" + weeks + "w";
                if (d > 0) {
                    result += " " + d + "d";
                }
                return result;
            }

            if (days > 0) {
                result = "~" + days + "d";
                if (h > 0) {
                    result += " " + h + "h";
                }
                return result;
            }

            if (hrs > 0) {
                result = "~" + hrs + "h";
                if (mins > 0) {
                    result += " " + mins + "m";
                }
                return result;
            }

            if (mins > 0) {
                result = "~" + mins + "m";
                return result;
            }

            return result;
        }

        // Row 0 holds the activity views, row 1 the add button, the rest are shortcuts
        @Override
        public int getItemViewType(int position)
        {
            super.getItemViewType(position);
            if (position == 0) {
                return 0;
            }

            if (position == 1) {
                return 1;
            }

            return 2;
        }

        public void requestDelete(ShortcutDTO shortcut)
        {
            // Nothing is deleted until the user confirms in the dialog built by
            // confirmDeleteShortcut.
            confirmDeleteShortcut(shortcut);
        }
    }

    private void onActivityCursorChanged(Cursor c)
    {
        // Forwards each cursor emitted by the view model's LiveData to the DiversionController.
        this.activityViewPresenter.setCursor(c);
    }

    /**
     * Unlike getActivityName, reads the current list from UserConfigManager on every call, so a
     * tap sees activities added or removed since the cache was filled; an empty list gives false.
     */
    private boolean hasActivity(String id)
    {
        ArrayList<UserActivity> activityList = UserConfigManager.getInstance().getActivityList();
        for (int i = 0; i < activityList.size(); i++) {
            if (id.equals(activityList.get(i).getId())) {
                return true;
            }
        }
        return false;
    }

    private void showDiversionDialog(View view) {
        // The dialog opens only when at least one of the two diversion feature settings is on;
        // both default to false when unset.
        boolean divertFeatureEnabled = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureActivityDiversion, false) ||
                AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureUserDefinedDiversion, false);
        // The feature check comes first, so a tap while the features are off does not move the
        // debounce timestamp.
        if (!divertFeatureEnabled || this.isDebounced()) {
            return;
        }

        // The dialog's result returns under requestCodeDiversion and, on RESULT_OK, reloads the
        // diversion rows.
        final CallDiversionDialogFragment fragment = CallDiversionDialogFragment.Companion.newInstance();
        fragment.show(getParentFragmentManager().beginTransaction(), "diversionfragment");
        fragment.setTargetFragment(this, this.requestCodeDiversion);
    }

    /**
     * Always hides the progress bar. A null diversion leaves the diversion rows as they were.
     */
    private void bindDiversion(
        ProgressBar progressBar, 
        TextView primaryDiversionText, 
        ImageView primaryDiversionBadge, 
        TextView secondaryDiversionText, 
        ImageView secondaryDiversionBadge, 
        CallDiversionViewObject diversion
    ) {
        progressBar.setVisibility(View.GONE);

        if (diversion != null) {
            // Three cases: both numbers empty shows the no_diversion text alone; identical numbers
            // show one primary row; otherwise each row appears only when its number is set, with
            // its badge following getMultipleLines. Example: primary "100" with an empty secondary
            // shows only the primary row.
            if (TextUtils.isEmpty(diversion.getPhoneNumberPrimary()) && TextUtils.isEmpty(diversion.getPhoneNumberSecondary())) {
                this.diversionView.findViewById(R.id.primary_diversion_layout)
                        .setVisibility(View.VISIBLE);
                String text = EvrizoApplication.getInstance().getString(R.string.no_diversion);
                primaryDiversionText.setText(text);
                primaryDiversionBadge.setVisibility(View.INVISIBLE);
                this.diversionView.findViewById(R.id.secondary_diversion_layout)
                        .setVisibility(View.GONE);
            } else if (TextUtils.equals(diversion.getPhoneNumberPrimary(), diversion.getPhoneNumberSecondary())) {
                this.diversionView.findViewById(R.id.primary_diversion_layout)
                        .setVisibility(View.VISIBLE);
                primaryDiversionText.setText(diversion.getPhoneNumberPrimary());
                primaryDiversionBadge.setVisibility(View.INVISIBLE);
                this.diversionView.findViewById(R.id.secondary_diversion_layout)
                        .setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(diversion.getPhoneNumberPrimary())) {
                    this.diversionView.findViewById(R.id.primary_diversion_layout)
                            .setVisibility(View.VISIBLE);
                    primaryDiversionText.setText(diversion.getPhoneNumberPrimary());
                    if (diversion.getMultipleLines()) {
                        primaryDiversionBadge.setVisibility(View.VISIBLE);
                    } else {
                        primaryDiversionBadge.setVisibility(View.INVISIBLE);
                    }
                } else {
                    this.diversionView.findViewById(R.id.primary_diversion_layout)
                            .setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(diversion.getPhoneNumberSecondary())) {
                    this.diversionView.findViewById(R.id.secondary_diversion_layout)
                            .setVisibility(View.VISIBLE);
                    secondaryDiversionText.setText(diversion.getPhoneNumberSecondary());
                    if (diversion.getMultipleLines()) {
                        secondaryDiversionBadge.setVisibility(View.VISIBLE);
                    } else {
                        secondaryDiversionBadge.setVisibility(View.INVISIBLE);
                    }
                } else {
                    this.diversionView.findViewById(R.id.secondary_diversion_layout)
                            .setVisibility(View.GONE);
                }
            }    
        }     
    }

    /**
     * The child views are looked up before the connectivity check. Offline, the view is only
     * disabled and the rows keep their previous values; online, the progress bar shows, the view
     * is enabled and the view model's diversion LiveData is observed, whose callback binds the
     * rows and hides the progress bar.
     */
    private void refreshDiversion() {
        if (this.diversionView == null) {
            return;
        }

        TextView primaryDiversionText = this.diversionView.findViewById(R.id.primary_diversion_text);
        TextView secondaryDiversionText = this.diversionView.findViewById(R.id.secondary_diversion_text);
        ImageView primaryDiversionBadge = this.diversionView.findViewById(R.id.primary_diversion_badge);
        ImageView secondaryDiversionBadge = this.diversionView.findViewById(R.id.secondary_diversion_badge);
        ProgressBar progressBar = this.diversionView.findViewById(R.id.diversion_progress_bar);

        if (!DateFormatter.isConnected(EvrizoApplication.getInstance())) {
            setDiversionEnabled(false);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        setDiversionEnabled(true);
        // The observer is bound to this fragment's lifecycle, so a result is not delivered once
        // the fragment is destroyed.
        viewModel.fetchActiveDiversion().observe(
            this, ((diversion)-> {
                this.bindDiversion(
                    progressBar, 
                    primaryDiversionText, 
                    primaryDiversionBadge, 
                    secondaryDiversionText, 
                    secondaryDiversionBadge, 
                    diversion
                );
            })
        );            
    }

    /**
     * Fetches shortcuts on an io thread and handles them on the main thread, where adapter changes
     * must happen. A failure logs, shows a toast and leaves the current list; success replaces the
     * list through buildShortcutList, notifies the adapter and updates the empty label.
     */
    private void loadShortcuts()
    {
        EvrizoApplication application = EvrizoApplication.getInstance();
        ShortcutRepository repository = ShortcutRepository.getInstance(application);
        repository.getShortcuts().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ShortcutsDTO>() {
            @Override
            public void onError(Throwable e) {
                Logger2.info(logTag, "onFailure shortcuts");
                EvrizoAlertsManager.getInstance()
                        .showToastResource(R.string.failed_to_fetch_shortcut, Toast.LENGTH_LONG);
            }
            @Override
            public void onComplete() {}
            @Override
            public void onNext(ShortcutsDTO shortcutsDTO) {
                // The cast requires getPresenceShortcut to return an ArrayList; the result of
                // buildShortcutList becomes the adapter's contents.
                ArrayList<ShortcutDTO> shortcuts = (ArrayList<ShortcutDTO>)shortcutsDTO
                        .getPresenceShortcut();
                PresenceFragmentNew.this.shortcutAdapter
                        .replaceShortcuts(viewModel.buildShortcutList(shortcuts));

                // notifyDataSetChanged rebinds every row, including the header, which re-runs
                // setupActivityView and with it a new diversion fetch.
                PresenceFragmentNew.this.shortcutAdapter.notifyDataSetChanged();
                PresenceFragmentNew.this.updateEmptyView(PresenceFragmentNew.this.rootView);
                Logger2.info(logTag, "onSuccess shortcuts : " + shortcutsDTO.getPresenceShortcut().size());
            }

            @Override
            public void onSubscribe(Disposable d) {}
        });
    }

    /**
     * Builds the confirmation text from the shortcut's name. Example: a shortcut named "Lunch"
     * gives the delete_shortcut text followed by " \"Lunch\"?"; an unnamed one gives the delete
     * button text, the unnamed_shortcut text and "?". Only the positive button deletes.
     */
    private void confirmDeleteShortcut(final ShortcutDTO shortcut)
    {
        String title = getString(R.string.delete_shortcut);
        if (!TextUtils.isEmpty(shortcut.getName())) {
            title += " \"" + shortcut.getName() + "\"?";
        } else {
            title = getString(R.string.delete_ok_button) + " "
                    + getString(R.string.unnamed_shortcut) + "?";
        }

        new AlertDialog.Builder(getActivity()).setMessage(title)
                .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EvrizoApplication application = EvrizoApplication.getInstance();
                        ShortcutRepository repository = ShortcutRepository
                                .getInstance(application);

                        // The delete runs on an io thread with results on the main thread, and the
                        // list reloads whether the delete succeeds or fails.
                        repository.deleteShortcut(shortcut.getId()).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        Logger2.info(logTag, "delete fail");
                                        // The list is reloaded so the shortcut that was not deleted still shows.
                                        loadShortcuts();
                                    }
                                    @Override
                                    public void onSubscribe(Disposable d) {}
                                    @Override
                                    public void onComplete() {
                                        // On success the list is reloaded after the delete completes.
                                        loadShortcuts();
                                    }
                                    @Override
                                    public void onNext(Object shortcutsDTO) {}
                                });
                        // The dialog closes right after subscribing, without waiting for the
                        // delete; the list changes later when the reload finishes.
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Dispatches results from the dialogs targeted at this fragment. Under requestCodeEdit, result
     * 1 hands the intent to the controller's applyOptions, 2 does nothing, 3 creates and 4 updates
     * the "shortcut" extra through the repository. Caller id results need result 1 and data, and
     * diversion results need RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == requestCodeEdit) && (resultCode == 1)) {
            if (activityViewPresenter != null) {
                activityViewPresenter.applyOptions(data);
            }
            return;
        } else if ((requestCode == requestCodeEdit) && (resultCode == 2)) {

        } else if ((requestCode == requestCodeEdit) && (resultCode == 3)) {
            ShortcutDTO shortcut = data.getParcelableExtra("shortcut");

            ShortcutRepository repository = ShortcutRepository.getInstance(getActivity());

            // The new shortcut is not added to the adapter directly; the list changes only when
            // loadShortcuts runs after onComplete, and a failure just shows a toast.
            repository.createShortcut(shortcut).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ShortcutDTO>() {
                        @Override
                        public void onError(Throwable e) {
                            Logger2.info(logTag, "create fail");
                            EvrizoAlertsManager.getInstance().showToast(
                                    PresenceFragmentNew.this.getString(R.string.failed_to_create_shortcut));
                        }
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onComplete() {
                            loadShortcuts();
                            Logger2.info(logTag, "create");
                        }
                        @Override
                        public void onNext(ShortcutDTO shortcutsDTO) {}
                    });
        } else if ((requestCode == requestCodeEdit) && (resultCode == 4)) {
            // update
            final ShortcutDTO shortcut = data.getParcelableExtra("shortcut");

            ShortcutRepository repository = ShortcutRepository.getInstance(getActivity());

            // A failed update leaves the list as it was, since no reload runs on error.
            repository.updateShortcut(shortcut).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ShortcutDTO>() {
                        @Override
                        public void onError(Throwable e) {
                            Logger2.info(logTag, "update fail");
                            EvrizoAlertsManager.getInstance().showToast(
                                    PresenceFragmentNew.this.getString(R.string.failed_to_update_shortcut));
                        }
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onComplete() {
                            loadShortcuts();
                            Logger2.info(logTag, "update");
                        }
                        @Override
                        public void onNext(ShortcutDTO shortcutsDTO) {}
                    });
        } else if ((requestCode == requestCodeCallerId) && (resultCode == 1) && (data != null)) {
            if (callerIdPresenter != null) {
                callerIdPresenter.setCallerIdFromIntent(data);
            }
        } else if ((requestCode == requestCodeDiversion) && (resultCode == Activity.RESULT_OK)) {
            refreshDiversion();
        }
    }
}
