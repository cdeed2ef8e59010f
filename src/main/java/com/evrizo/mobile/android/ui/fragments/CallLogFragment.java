/*
 * Shows a paged, filterable communication history list and lets the user call, message, forward,
 * transfer, add as a contact or delete its entries. Filter buttons set filterMode (19, 20 or 21),
 * push it to the view model with setUriType and ask HistorySync to fetch more items; the view
 * model's LiveData then delivers lists that updateItems diffs into the items list handed to the
 * adapter. Scrolling to the bottom, pull-to-refresh, onResume and onActivityResult each start
 * further loads or syncs. Voicemail mode is read from the arguments in onCreate; it hides the
 * filter row, starts on filter 21 and narrows syncs, deletes and titles to voicemail. The audio
 * player lives from onResume to onPause, and the voicemail receiver lives from onViewCreated to
 * onDestroyView.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import calllog.HistorySync;
import app.chat.settings.BelrazoHelper;
import app.ui.diff.ContactDiffCallback;
import logging.Logger2;
import app.rooms.CallHistoryAdapter;
import app.rooms.CommunicationEntry;
import app.event.viewmodel.CommunicationHistoryViewModel;
import voip.AudioRouteViewModel;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AudioPlayerManager;
import com.evrizo.mobile.android.BluetoothPermissionRequester;
import com.evrizo.mobile.android.CallTransferManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.providers.CommunicationHistoryProvider.CallType;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.ArrayList;

/**
 * Shows the communication history (all calls, missed calls, inbox or voicemail) with filter buttons,
 * swipe-to-delete and paging on scroll.
 */
public class CallLogFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, PlaybackHost {

    /**
     * Plain holder of public fields for one log row; every field starts null except
     * displayNameDefault, which starts as "Unknown", and the booleans, which start false.
     */
    public static class CallLogItem {
        public String callDate;
        public String phoneNumber;
        public String contactName;
        public String callId;
        public String callType;
        public String callStatus;
        public String displayName;
        public String displayNameDefault = "Unknown";
        public boolean isRead = false;
        public String duration;
        public String itemType;
        public String communicationItemId;
        public String callbackUrl;
        public boolean viewed;
        public String mediaUrl;
        public String itemId;
        public String contactId;
        public String number;
    }

    /**
     * Callbacks to the host, set in attachListener only when the attached context implements this
     * interface; otherwise the listener stays null.
     */
    public interface CallLogListener {

		/**
		 * Invoked from the context menu for item 104 (details) with the entry rebuilt from the
		 * menu item's extras.
		 */
		void onItemForward(CommunicationEntry entry);

		/**
		 * Invoked from the context menu for item 102 (message) when the chat path's conditions are
		 * not all met.
		 */
		void onItemCall(CommunicationEntry entry);

        /**
         * Receives the extras of a broadcast whose action is "voicemail", from either registration
         * made in onViewCreated.
         */
        void onVoicemailReceived(Bundle intent);
    }

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept across view recreations: onCreateView builds it once and afterwards returns this same
     * view.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View filterLayout;
    private TextView headerText;
    private View emptyView;
    /**
     * Zero until setupTouchGuard reads it from an attached activity; while zero, the right-edge
     * check in the touch guard never passes.
     */
    private int screenWidth = 0;
    private Button allButton;
    private Button missedButton;
    private Button inboxButton;
	/**
	 * Text of the filter button that last gained focus, passed to the delete dialog as "label";
	 * stays empty until a button gains focus.
	 */
	private String filterLabel = "";
    // 19: all items, 20: missed calls, 21: inbox / voicemail
    private int filterMode = 19;
	/**
	 * Used by the adapter, the voicemail receiver and the context menu; it is the value held when
	 * onCreateView hands it to the adapter.
	 */
	private CallLogListener listener;
    /**
     * Created in onResume and released and set to null in onPause, so it is null while the
     * fragment is not resumed; the filter handlers and onRefresh check for null before using it.
     */
    private AudioPlayerManager audioPlayer;
    private CommunicationHistoryViewModel viewModel;
    private CallHistoryAdapter adapter;

    private ItemTouchHelper swipeHelper = null;

    private AudioRouteViewModel audioRoute;
    private boolean voicemailMode = false;
    /**
     * The list instance the adapter is constructed with; updateItems replaces its contents only
     * after the diff against the new list has been dispatched.
     */
    private ArrayList<CommunicationEntry> items = new ArrayList<>();

    /**
     * Scratch values from the last downward scroll, read only by the paging check in
     * setupScrollListener.
     */
    int visibleCount, totalCount, firstVisible;
    /**
     * Set when the scroll listener requests an older page; the next visible, non-empty delivery in
     * updateItems keeps the last visible row in view and clears it.
     */
    private boolean pendingScrollToEnd = false;
    /**
     * updateItems sets it back to true on every delivery, visible or not, which lets the scroll
     * listener request another page.
     */
    private boolean hasMore = true;// false while a page load started by scrolling is pending
    /**
     * Created lazily by onBundleReady or onBundleChanged the first time an activity is attached,
     * then reused.
     */
    private BluetoothPermissionRequester bluetoothPermissionRequester;
    private int screenHeight = 0;

    /**
     * Passed as the target request code to the add-contact dialog; onActivityResult compares
     * against 2000, so a result with this code takes its else branch.
     */
    final int requestCode = 1000;

    /**
     * Registered twice in onViewCreated, once with LocalBroadcastManager and once with the
     * activity, so a "voicemail" intent sent through either path lands here.
     */
    private BroadcastReceiver voicemailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Other actions are ignored; only "voicemail" is forwarded, as the intent's extras.
            if (intent.getAction().equals("voicemail")) {
                listener.onVoicemailReceived(intent.getExtras());
            }

        }
    };

    /**
     * Requires arguments: getArguments() is dereferenced directly, so a fragment created without a
     * Bundle throws a NullPointerException here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called, which manage the
        // delete item.
        setHasOptionsMenu(true);

        // The assignment inside the condition both stores voicemailMode and picks the starting
        // filter: true gives 21 (inbox/voicemail), false or a missing key gives 19 (all).
        if (voicemailMode = getArguments().getBoolean("voicemail", false)) {
            filterMode = 21;
        } else {
            filterMode = 19;
        }
    }

    /**
     * The first call builds the view, view model, adapter and listeners. Later calls reuse
     * rootView and only observe the view model again, because each new view lifecycle owner needs
     * its own observation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {

            // Scoped to this fragment, so the same view model instance survives view recreation as
            // long as the fragment does.
            viewModel = new ViewModelProvider(this).get(CommunicationHistoryViewModel.class);

            rootView = inflater.inflate(R.layout.contact_history, container, false);
            viewModel.setArguments(getArguments());
            viewModel.setContactMode(voicemailMode);
            recyclerView = rootView.findViewById(R.id.call_log_recyclerview);
            filterLayout = rootView.findViewById(R.id.calllog_filters);
            emptyView = rootView.findViewById(R.id.empty);
            headerText = rootView.findViewById(R.id.HeaderText);

            audioRoute = new AudioRouteViewModel(getContext());

            // The adapter receives the shared items list, the view model and this fragment as its
            // PlaybackHost; the setters that follow wire in the listener, audio routing, mode and
            // the list view.
            adapter = new CallHistoryAdapter(items, getContext(), viewModel, this);
            adapter.setListener(listener);
            adapter.setAudioRouteViewModel(audioRoute);
            adapter.setVoicemailMode(voicemailMode);
            adapter.setRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // With no item animator, diff updates from updateItems apply without change
            // animations.
            recyclerView.setItemAnimator(null);

            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

            allButton = filterLayout.findViewById(R.id.button1);

            // Observing with the view lifecycle owner ends the observation when the view is
            // destroyed; every delivered list goes through updateItems.
            viewModel.getItems(getArguments()).observe(getViewLifecycleOwner(), this::onItemsLoaded);

            // Each filter button acts only when it gains focus. filterMode is set before
            // reloadCallLog runs, because reloadCallLog branches on it. Playback is paused and the
            // selection cleared, since row positions change under the new filter.
            allButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        headerText.setText(R.string.log_empty_all);
                        filterLabel = getResources().getString(R.string.filter_all);
                        filterMode = 19;
                        viewModel.setUriType(filterMode);
                        showLoading();
                        if (audioPlayer != null) {
                            audioPlayer.pausePlayback();
                            audioPlayer.setStreamId("");
                            audioPlayer.setSelectedPosition(-1);
                        }
                        reloadCallLog();
                    }
                }
            });

            missedButton = filterLayout.findViewById(R.id.button3);
            missedButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        headerText.setText(R.string.log_empty_missed_calls);
                        filterLabel = getResources().getString(R.string.filter_missed_calls);
                        filterMode = 20;
                        viewModel.setUriType(filterMode);
                        showLoading();
                        if (audioPlayer != null) {
                            audioPlayer.pausePlayback();
                            audioPlayer.setStreamId("");
                            audioPlayer.setSelectedPosition(-1);
                        }
                        reloadCallLog();
                    }
                    // Runs whether focus was gained or lost. A downward scroll of one pixel
                    // reaches onScrolled with dy > 0, so it can also run the paging check.
                    recyclerView.scrollBy(0, 1);
                }
            });
            inboxButton = filterLayout.findViewById(R.id.button2);
            inboxButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The inbox button's empty-list header differs between voicemail mode and
                        // the regular inbox, while the label is the same in both.
                        if (voicemailMode) {
                            headerText.setText(R.string.log_empty_voicemail);
                        } else {
                            headerText.setText(R.string.log_empty_inbox);
                        }
                        filterLabel = getResources().getString(R.string.filter_voice);
                        filterMode = 21;
                        viewModel.setUriType(filterMode);
                        showLoading();
                        if (audioPlayer != null) {
                            audioPlayer.pausePlayback();
                            audioPlayer.setStreamId("");
                            audioPlayer.setSelectedPosition(-1);
                        }
                        reloadCallLog();
                    }
                }
            });

            /*If in voicemail mode*/
            if (voicemailMode) {
                // With the filter row hidden, no focus change can move filterMode away from 21;
                // only setFilter can.
                filterLayout.setVisibility(View.GONE);
                ((ImageView) rootView.findViewById(R.id.EmptyListIcon)).setImageResource(R.drawable.ic_background_voicemail);
            }

            // These run after the adapter and layout manager exist, because each attaches
            // listeners to recyclerView and reads the adapter or layout manager.
            setupScrollListener();
            setupSwipeToDelete();
            setupTouchGuard();

        } else {
            // The reused view may still be attached to its previous parent; ending that parent's
            // transition on it first lets it be returned again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).endViewTransition(rootView);
            }

            if (viewModel != null) {
                // Re-observes with the new view lifecycle owner; onItemsChanged does the same as
                // onItemsLoaded.
                viewModel.getItems(getArguments()).observe(getViewLifecycleOwner(), items -> onItemsChanged(items));
            }
        }

        return rootView;
    }

    /**
     * Asks the view model to load with the fragment arguments and shows the host's progress
     * indicator, which updateItems hides when a list arrives. The host must be a
     * MainFragmentActivity for the cast.
     */
    private void showLoading() {
        viewModel.loadItems(getArguments());
        if(getActivity() != null) {
            ((MainFragmentActivity) getActivity()).setProgressVisible(true);
        }
    }

    /**
     * For the current filter, finds the oldest stored timestamp of the matching types. If one
     * exists, it loads older items before that timestamp; if not, it does a first load. Each call
     * passes 15 as its count. Any NullPointerException from these calls is caught and logged as
     * "view gone".
     */
    private void reloadCallLog() {
        try {
            // Filter 19 takes its timestamp from incoming and outgoing calls only, and loads
            // through the call-specific methods.
            if (filterMode == 19) {

                String oldestTimestamp = HistorySync.getOldestTimestamp(getActivity(),
                        CallType.INCOMING_CALL.name(), CallType.OUTGOING_CALL.name());
                if (!TextUtils.isEmpty(oldestTimestamp)) {
                    HistorySync.loadCallsBefore(getActivity(), (oldestTimestamp), 15);
                } else {
                    HistorySync.loadCalls(getActivity());
                }

            } else if (filterMode == 20) {

                // Filter 20 looks only at missed calls; its first load uses loadItemsOfType
                // instead of loadItems.
                String oldestTimestamp = HistorySync.getOldestTimestamp(getActivity(),CallType.MISSED_CALL.name());
                if (!TextUtils.isEmpty(oldestTimestamp)) {
                    HistorySync.loadItemsBefore(getActivity(), (oldestTimestamp), 15, CallType.MISSED_CALL.name());
                } else {
                    HistorySync.loadItemsOfType(getActivity(), CallType.MISSED_CALL.name(),15);
                }

            } else if (filterMode == 21) {
                // Voicemail mode limits filter 21 to voicemail. The regular inbox uses recordings
                // and voicemail together for both the timestamp and the load.
                if (voicemailMode) {
                    String oldestTimestamp = HistorySync.getOldestTimestamp(getActivity(),
                            CallType.VOICEMAIL.name());
                    if (!TextUtils.isEmpty(oldestTimestamp)) {
                        HistorySync.loadItemsBefore(getActivity(), (oldestTimestamp), 15, CallType.VOICEMAIL.name());
                    } else {
                        HistorySync.loadItems(getActivity(), 15, CallType.VOICEMAIL.name());
                    }
                } else {
                    String oldestTimestamp = HistorySync.getOldestTimestamp(getActivity(),
                            CallType.RECORDING.name(), CallType.VOICEMAIL.name());
                    if (!TextUtils.isEmpty(oldestTimestamp)) {
                        HistorySync.loadItemsBefore(getActivity(), (oldestTimestamp), 15,
                                CallType.RECORDING.name(),
                                CallType.VOICEMAIL.name());
                    } else {
                        HistorySync.loadItems(getActivity(), 15,
                                CallType.RECORDING.name(),
                                CallType.VOICEMAIL.name());
                    }
                }
            }
        }catch (NullPointerException exception){
            Logger2.error("ComHistList", "view gone");
        }
    }

    /**
     * Focusing a button runs its focus listener, which reloads for that filter. Unknown modes fall
     * back to the All button. The null checks cover calls made before onCreateView has found the
     * buttons.
     */
    private void focusFilterButton() {
        switch (filterMode) {
            case 20:
                if(missedButton!=null){
                    missedButton.requestFocus();
                }
                break;
            case 19:
                if(allButton!=null){
                    allButton.requestFocus();
                }
                break;
            case 21:
                if(inboxButton!=null){
                    inboxButton.requestFocus();
                }
                break;
            default:
                if(allButton!=null){
                    allButton.requestFocus();
                }
                break;
        }
    }

	/**
	 * When visible, the first and last visible positions are captured before the diff is
	 * dispatched. The diff compares the old list contents with the new list, and the contents are
	 * replaced only afterwards so the callback sees both. Example: first 5, last 12 with
	 * pendingScrollToEnd set, so the list scrolls to 12; a last position of 0 or less is skipped.
	 * When not visible, the stored list is left as it was.
	 */
	private void updateItems(ArrayList<CommunicationEntry> items) {
        if (isVisible()) {
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContactDiffCallback(this.items, items));
            diffResult.dispatchUpdatesTo(adapter);
            if (items.size() > 0) {
                if (pendingScrollToEnd == false) {
                    recyclerView.scrollToPosition(firstVisible);
                } else {
                    if (lastVisible > 0) {
                        recyclerView.scrollToPosition(lastVisible);
                    }
                }
                pendingScrollToEnd = false;
            }
            this.items.clear();
            this.items.addAll(items);
        }
        hasMore = true;
        if(getActivity() != null) {
            ((MainFragmentActivity) getActivity()).setProgressVisible(false);
        }
        // This is the delivered list, which shadows the field, so the empty view follows the new
        // data even when the fragment was not visible.
        if (items.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Makes the menu be rebuilt, so onCreateOptionsMenu hides or shows the delete item to
        // match the empty view just set.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Allows left swipes only, with no drag support. A swipe either selects or removes a row,
     * depending on the adapter's auto-refresh state. A touch listener clears the selection when
     * another row is touched.
     */
    private void setupSwipeToDelete() {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {

            // Filled lazily on the first draw, because getActivity() may not be available when the
            // callback is built.
            private Drawable trashIcon;
            private Drawable background;
            private int iconMargin;
            private boolean initialized;

            // initialized is set even when no activity is attached, so this runs at most once; the
            // icon is tinted white with SRC_ATOP and the background uses the red text color.
            private void initDrawables() {
                if (getActivity() != null) {
                    trashIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_navbar_trash);
                    if (trashIcon != null)
                        trashIcon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));
                    background = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.text_color_red));
                }
                iconMargin = 30;
                initialized = true;
            }


            // In auto-refresh mode a row that is already selected cannot be swiped again; all
            // other rows keep the left direction given to the constructor.
            @Override
            public int getSwipeDirs(RecyclerView rv, RecyclerView.ViewHolder vh) {
                int position = vh.getAbsoluteAdapterPosition();
                if (adapter.isAutoRefresh() && adapter.isSelected(position))
                    return 0;
                return super.getSwipeDirs(rv, vh);
            }
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder t) {
                return false;
            }

            // In auto-refresh mode a swipe only selects the row; otherwise the adapter schedules
            // the row's removal.
            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
                int position = vh.getAbsoluteAdapterPosition();
                if (adapter.isAutoRefresh())
                    adapter.selectItem(position);
                else
                    adapter.scheduleRemoval(position);
            }

            // The red background runs from the row's right edge plus dX to the right edge; for a
            // left swipe dX is negative, so with right 1080 and dX -200 it covers 880 to 1080. The
            // icon is a square of its intrinsic width, 30 in from the right edge and vertically
            // centred: row height 120 and width 48 give a top offset of (120 - 48) / 2 = 36.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                int pos = viewHolder.getAbsoluteAdapterPosition();
                // Skips rows without an adapter position, so no background is drawn for them.
                if (pos == RecyclerView.NO_POSITION) return;

                if (!initialized) initDrawables();

                background.setBounds(itemView.getRight() + (int) dX,
                        itemView.getTop(),
                        itemView.getRight(),
                        itemView.getBottom());
                background.draw(c);

                if (dX != 0) {
                    int iconHeight = itemView.getBottom() - itemView.getTop();
                    int iconWidth = trashIcon.getIntrinsicWidth();
                    int left = itemView.getRight() - iconMargin - iconWidth;
                    int right = itemView.getRight() - iconMargin;
                    int top = itemView.getTop() + (iconHeight - iconWidth) / 2;
                    trashIcon.setBounds(left, top, right, top + iconWidth);
                    trashIcon.draw(c);
                }
                // The superclass moves the item view by dX after the background and icon are
                // painted onto the canvas.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

         swipeHelper = new ItemTouchHelper(callback);
        swipeHelper.attachToRecyclerView(recyclerView);

        // Never consumes events (returns false). Touching any row outside the current selection
        // clears the selection before the swipe helper or other listeners handle the touch.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int pos = rv.getChildAdapterPosition(child);
                    if (!adapter.isSelected(pos)) {
                        adapter.clearSelection();
                    }
                }
                return false;
            }
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });
    }

    /**
     * Acts only when the list is shown (the empty view is hidden or gone) and a move happens over
     * a row. The parent may intercept only in the rightmost tenth of the screen: with width 1080
     * the limit is 972, and that move is consumed. Everywhere else the parent is told not to
     * intercept.
     */
    private void setupTouchGuard() {
		/*Keep the parent from intercepting moves over list items, except near the right screen edge*/
        if (getActivity() != null) {
            screenHeight = DateFormatter.getScreenHeight(getActivity());
            screenWidth = DateFormatter.getScreenWidth(getActivity());
        }
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((emptyView.getVisibility() == View.INVISIBLE ||
                        emptyView.getVisibility() == View.GONE)) {
                    RecyclerView recyclerView = (RecyclerView) v;
                    View viewAtPosition = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (viewAtPosition != null) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (screenWidth > 0 && event.getRawX() > (screenWidth * .9)) {
                                v.getParent().requestDisallowInterceptTouchEvent(false); // allow parent to scroll
                                return true;
                            } else {
                                v.getParent().requestDisallowInterceptTouchEvent(true); // don't allow parent to scroll
                            }
                        }
                    }
                }
                return false;
            }
        });
    }


	/**
	 * Creates the Bluetooth permission requester once per fragment, under the key
	 * "call_log_items", then asks it to request permission if needed; onBundleChanged does the
	 * same.
	 */
	@Override
	public void onBundleReady(Bundle extra) {
        if (getActivity() != null && bluetoothPermissionRequester == null) {
            bluetoothPermissionRequester = new BluetoothPermissionRequester(getActivity().getActivityResultRegistry(), (AppCompatActivity) getActivity(), "call_log_items", 1);
        }
        if (bluetoothPermissionRequester != null) {
            bluetoothPermissionRequester.requestPermissionIfNeeded();
        }
	}

	/**
	 * Either onAttach overload calls this; a context that does not implement CallLogListener
	 * leaves the listener unchanged.
	 */
	protected void attachListener(Context context) {
        if (context instanceof CallLogListener) {
			listener = (CallLogListener) context;
		}
	}

    /**
     * In voicemail mode the unread query is limited to voicemail; otherwise null is passed as the
     * type. It uses the application instance, so it does not depend on the fragment still having
     * an activity during onDestroy.
     */
    public void markVoicemailRead() {
        String voicemail = null;
        if (voicemailMode) {
            voicemail = CallType.VOICEMAIL.name();
        }
        EvrizoApplication app = EvrizoApplication.getInstance();
        String uri = HistorySync.getUnreadQuery(app, voicemail);
        HistorySync.markAsRead(app, uri);
    }


    /**
     * Accepts "all", "missed" or "inbox"; any other string keeps the current mode but still pushes
     * it to the view model. Focus is moved only when resumed; otherwise onResume calls
     * focusFilterButton.
     */
    public void setFilter(String filter) {
        if ("all".equals(filter)) {
            filterMode = 19;
        } else if ("missed".equals(filter)) {
            filterMode = 20;
        } else if ("inbox".equals(filter)) {
            filterMode = 21;
        }
        if (viewModel != null) {
            viewModel.setUriType(filterMode);
        }
        if (isResumed()) {
            focusFilterButton();
        }
    }

    /**
     * The parameter shadows the field of the same name. Code 2000 loads recordings and voicemail
     * with 30 as the count. Every other code shows loading and redraws the whole list on the UI
     * thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2000) {
            HistorySync.loadItems(getActivity(), (30), CallType
                            .RECORDING.name(),
                    CallType.VOICEMAIL.name());
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Older attach callback; it sets the listener the same way as onAttach(Context).
     */
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
		attachListener(activity);
	}

    /**
     * The entry is rebuilt from the menu item's intent extras, so every item handled here needs an
     * intent. Ids that are not handled fall through to the superclass.
     */
    @Override
	public boolean onContextItemSelected(final MenuItem item) {

		CommunicationEntry entry = CommunicationEntry.Companion.fromBundle(item.getIntent().getExtras());

		switch (item.getItemId()) {

			case 101: // call
                CallManager2.getInstance().placeCall(entry.getNumber(), getActivity(), entry.getUserId(), null);
				return true;

			case 102: // message
				// Chat opens only when the entry is internal, the collaboration feature is on and
				// the helper reports linked; otherwise the listener's onItemCall is used.
				boolean linked = BelrazoHelper.getInstance(getActivity().getApplication()).isLinked();
                if (entry.isInternal() && AppSettings.getInstance().
                        getBoolean(AppSettings.SettingKey.FeatureCollaboration, false)
                        && linked) {
                    BelrazoHelper.getInstance(getActivity().getApplication())
                            .startChatWithUser(entry.getUserId(), (MainFragmentActivity) getActivity(), null);
                } else {
                    listener.onItemCall(entry);
                }
                return true;

			case 104: // details
				listener.onItemForward(entry);
				return true;

			// Asks for confirmation first; voicemail mode uses the permanent-deletion wording. The
			// ids are captured now and used when the dialog's button is pressed.
			case 105: // delete
                    String entryId = entry.getId();
                    String remoteId = entry.getRemoteId();
                    int message = R.string.delete_log_item_dialog_text;
                    int title = R.string.delete_log_item_dialog_title;
                    if (voicemailMode) {
                        message = R.string.message_will_be_permanently_deleted_confirmation;
                        title = R.string.delete_message;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(message).setTitle(title);
                    builder.setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Keeps the player's selection on the same row when a row above it is
                            // deleted: selected 5, deleting 2 gives 4. A missing or negative
                            // position leaves the selection as it is.
                            if (item.getIntent() != null && item.getIntent().hasExtra("position")) {
                                int position = item.getIntent().getIntExtra("position", -1);
                                if (position > -1) {
                                    if (audioPlayer.getSelectedPosition() > position) {
                                        int selectedPos = audioPlayer.getSelectedPosition();
                                        audioPlayer.setSelectedPosition(selectedPos - 1);
                                    }
                                }
                            }
                            // Uses the overload with the remote id only when one is present and
                            // not "0".
                            if (!TextUtils.isEmpty(remoteId)
                                    && !"0".equals(remoteId)) {
                                HistorySync.deleteItem(getActivity(), entryId, remoteId);
                            } else {
                                HistorySync.deleteItem(getActivity(), entryId);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog

                        }
                    });

                    // Create the AlertDialog object and show it
                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
            // The dialog gets the entry extras and this fragment as its target, with requestCode,
            // so its result can reach onActivityResult.
            case 106: // add contact
                AddLocalContactDialog addContactDialog = new AddLocalContactDialog();
                addContactDialog.setArguments(item.getIntent().getExtras());
                addContactDialog.setTargetFragment(this, requestCode);
                addContactDialog.show(getParentFragmentManager().beginTransaction(), "addeditprivatecontactfragment");
                return true;
            case 107: // transfer
                // For ACTION_CALL intents, a transfer starts with the "prefNumber" extra and the
                // display name. Success shows a toast only for a blind transfer over HTTP, and a
                // failure shows an error alert with the reason. A "blindTransfer" action opens the
                // VoIP blind-transfer dialog instead.
                if (item.getIntent() != null && item.getIntent().getAction().equals(Intent.ACTION_CALL)) {
                        CallTransferManager.startTransfer((AppCompatActivity)getActivity(),
                                item.getIntent().getStringExtra("prefNumber"),
                                entry.getDisplayName(),
                                new CallTransferManager.TransferResultListener() {
                            @Override
                            public void onTransferSuccess(CallTransferManager.TransferMethod method, AppSettings.TransferType type, String endPointId) {
                                if (type == AppSettings.TransferType.BLIND_TRANSFER) {
                                    if (method == CallTransferManager.TransferMethod.HTTP) {
                                        EvrizoAlertsManager.getInstance().showToastResource(R.string.transfer_done, Toast.LENGTH_SHORT);
                                    }
                                }
                            }

                            @Override
                            public void onTransferFailure(CallTransferManager.TransferMethod method, int errorCode, String reason) {
                                EvrizoAlertsManager.getInstance().showErrorAlert("transferfailed", reason, true);
                            }
                        });
                    } else if (item.getIntent() != null && item.getIntent().getAction().equals("blindTransfer")) {
                    String blindNumber = item.getIntent().getStringExtra("prefNumber");

                    String name = item.getIntent().getStringExtra("name");
                    CallTransferManager.showVoipBlindTransferDialog(getContext(), blindNumber, name);
                }
                return true;
        }
		return super.onContextItemSelected(item);
	}

    /**
     * The delete item is hidden while the empty view is visible; updateItems invalidates the menu
     * so this is checked again after each delivery.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_history_menu, menu);
        MenuItem itemDelete = menu.findItem(R.id.delete);
        if (emptyView.getVisibility() == View.VISIBLE) {
            itemDelete.setVisible(false);
        } else {
            itemDelete.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Marks unread items as read before the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        markVoicemailRead();
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Builds the item types, label, filter and mode into arguments for DeleteDialogFragment;
		// nothing is deleted until the dialog is confirmed. If filterMode is none of 19, 20 or 21,
		// the type array stays null.
		if (item.getItemId() == R.id.delete) {
			Bundle bundle = new Bundle();
			String[] array = null;

			// For filter 19, voicemail, recordings and fax are added to the calls when the voicemail
			// menu item is hidden, as the All filter then shows them. For filter 21, voicemail is
			// added to recordings and fax when that item is hidden; when it is shown, the inbox
			// lists no voicemail, so only voicemail mode deletes it.
			if (filterMode == 19) {
                if(MenuSettingsLoader.getInstance().isMenuItemVisible("menu_voicemail", getActivity())) {
                    array = new String[]{CallType.MISSED_CALL.name(), CallType.INCOMING_CALL.name(), CallType.OUTGOING_CALL.name()};
                } else {
                    array = new String[]{CallType.MISSED_CALL.name(), CallType.INCOMING_CALL.name(), CallType.OUTGOING_CALL.name(),
                            CallType.VOICEMAIL.name(), CallType.RECORDING.name(), CallType.FAX.name()};
                }

			} else if (filterMode == 20) {
				array = new String[] { CallType.MISSED_CALL.name() };

			} else if (filterMode == 21) {
                if(MenuSettingsLoader.getInstance().isMenuItemVisible("menu_voicemail", getActivity())) {
                    if (voicemailMode) {
                        array = new String[]{CallType.VOICEMAIL.name()};
                    } else {
                        array = new String[]{
                                CallType.RECORDING.name(),
                                CallType.FAX.name()
                        };
                    }
                } else {
                    array = new String[]{
                            CallType.VOICEMAIL.name(),
                            CallType.RECORDING.name(),
                            CallType.FAX.name()
                    };
                }

			}
			bundle.putStringArray("itemTypes", array);
            bundle.putString("label", filterLabel);
            bundle.putInt("filter", filterMode);
            bundle.putBoolean("isVoicemailMode", voicemailMode);
            DeleteDialogFragment fragment = new DeleteDialogFragment();
            fragment.setArguments(bundle);
            fragment.show(getParentFragmentManager(), "DeleteDialog");

		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Mirrors onResume: the player is released and cleared, and the view model observer is
     * unregistered. The audio route is reset and the RTC audio manager stopped only when no call
     * is active, so a call in progress keeps its audio.
     */
    @Override
    public void onPause() {
        audioPlayer.release();
        audioPlayer = null;

        if (CallManager2.getInstance().hasActiveCalls(getActivity()) == false) {
			EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController()
					.resetAudioRoute();
			EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController()
					.stopRtcAudioManager();
        }
        viewModel.unregisterObserver();
        super.onPause();
    }

    /**
     * Voicemail mode always gets the messages title; otherwise the title follows the filter, with
     * All as the default. Without a connection the item is disabled and its icon drawn at alpha
     * 128 of 255.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        String label = this.getResources().getString(R.string.delete_all);
        if (voicemailMode) {
            label = this.getResources().getString(R.string.delete_messages);
        } else {
            if (filterMode == 20) {
                label = this.getResources().getString(R.string.delete_missed_calls);
            } else if (filterMode == 21) {
                label = this.getResources().getString(R.string.delete_inbox);
            }
        }
        menu.findItem(R.id.delete).setTitle(label);
        if(!DateFormatter.isConnected(getActivity())){
            menu.findItem(R.id.delete).setEnabled(false);
            menu.findItem(R.id.delete).getIcon().setAlpha(128);
        } else {
            menu.findItem(R.id.delete).setEnabled(true);
            menu.findItem(R.id.delete).getIcon().setAlpha(255);
        }
    }
    /**
     * A stream that is playing keeps its id, and the selection is always cleared. After the sync
     * is requested, a delayed task stops the spinner and reloads the current filter.
     */
    @Override
    public void onRefresh() {
        if (audioPlayer != null) {
            if (!audioPlayer.isPlaying()) {
                audioPlayer.setStreamId("");
            }
            audioPlayer.setSelectedPosition(-1);
        }
        String filter = "";
        if (voicemailMode) {
            filter = CallType.VOICEMAIL.name();
        }
        HistorySync.syncHistory(getActivity(), filter, true);

         EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                reloadCallLog();
            }
        }, 2000);
    }

	/**
	 * Starts the observation that onPause stops, and creates a new player linked to the adapter in
	 * both directions. A delayed sync then uses the application context so it does not need the
	 * activity. focusFilterButton lets the focused button's listener load the list.
	 */
	@Override
	public void onResume() {
		super.onResume();
        viewModel.registerObserver();
        audioPlayer = new AudioPlayerManager(getActivity());
        audioPlayer.setAdapter(adapter);
        adapter.setAudioPlayerManager(audioPlayer);
        if (voicemailMode) {
            ((MainFragmentActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.voicemail));
        } else {
            ((MainFragmentActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.sync_call_log_label));
        }

        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                String filter = "";
                if(voicemailMode){
                    filter = CallType.VOICEMAIL.name();
                }

                HistorySync.syncHistory(EvrizoApplication.getInstance(),filter,true);

            }
        }, 1000);

        NotificationHandler.getInstance(getActivity()).cancelNotification(7);
        NotificationHandler.getInstance(getActivity()).cancelNotification(8);


		focusFilterButton();
	}

    /**
     * Registers with both LocalBroadcastManager and the activity, marked not exported;
     * onDestroyView removes both. With rootView reused, this runs again each time onCreateView
     * returns it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("voicemail");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(voicemailReceiver, filter);
        requireActivity().registerReceiver(voicemailReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroyView() {
        // Pairs with both registrations in onViewCreated. IllegalArgumentException from
        // unregistering is swallowed, so destroying without a prior registration does not fail.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(voicemailReceiver);
        try {
            requireActivity().unregisterReceiver(voicemailReceiver);
        } catch (IllegalArgumentException exception) {
            // receiver was not registered
        }
        super.onDestroyView();
    }

	@Override
	public void onBundleChanged(Bundle extra) {
        if (getActivity() != null && bluetoothPermissionRequester == null) {
            bluetoothPermissionRequester = new BluetoothPermissionRequester(getActivity().getActivityResultRegistry(), (AppCompatActivity) getActivity(), "call_log_items", 1);
        }
        if (bluetoothPermissionRequester != null) {
            bluetoothPermissionRequester.requestPermissionIfNeeded();
        }
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachListener(context);
	}

	/**
	 * Reads "filter", "isVoicemailMode" and "itemTypes" from its arguments. The voicemail wording
	 * is chosen only when the filter is 21 and the flag is set; filter 20 gets the missed-calls
	 * title and anything else the delete-all title.
	 */
	public static class DeleteDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String title = this.getResources().getString(R.string.delete_all);
            boolean voicemailMode = false;
			if (getArguments().getInt("filter") == 20) {
				title = this.getResources().getString(R.string.delete_missed_calls);
			} else if (getArguments().getInt("filter") == 21) {
                voicemailMode = getArguments().getBoolean("isVoicemailMode", false);
                if (voicemailMode) {
                    title = this.getResources().getString(R.string.delete_messages);
                } else {
				    title = this.getResources().getString(R.string.delete_inbox);
                }
			}
            builder.setTitle(title);
            if (voicemailMode == true) {
                builder.setMessage(this.getResources().getString(R.string.messages_will_be_permanently_deleted_confirmation));
            } else {
                builder.setMessage(this.getResources().getString(R.string.delete_log_items_confirmation));
            }
            builder.setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The type list is read from the arguments at click time and passed whole to
                    // deleteItems.
                    HistorySync.deleteItems(getActivity(), (getArguments().getStringArray("itemTypes")));
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            return builder.create();
		}
	}
    /**
     * Reacts only to downward scrolls. When the visible rows reach the end, for example 10 visible
     * from position 20 of 30 (10 + 20 >= 30), it sets hasMore to false so no new request starts
     * until updateItems resets it. It then shows progress, marks pendingScrollToEnd and loads
     * older items.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    visibleCount = layoutManager.getChildCount();
                    totalCount = layoutManager.getItemCount();
                    firstVisible = layoutManager.findFirstVisibleItemPosition();

                    if (hasMore) {
                        if ((visibleCount + firstVisible) >= totalCount) {
                            hasMore = false;
                            if(getActivity() != null) {
                                ((MainFragmentActivity) getActivity()).setProgressVisible(true);
                            }
                            Logger2.debug("bugcollape", "***END**** Called");
                            pendingScrollToEnd = true;
                            reloadCallLog();
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles deliveries from the first observation made in onCreateView.
     */
    private void onItemsLoaded(ArrayList<CommunicationEntry> items) {
            updateItems(items);
    }

    /**
     * Handles deliveries after the view is recreated.
     */
    private void onItemsChanged(ArrayList<CommunicationEntry> items) {
        updateItems(items);
    }
}
