/*
 * Shows a list of rooms fed by the view model's LiveData, with a filter chosen from the options
 * menu, pull-to-refresh, long-press actions and shortcuts that open room, conference or event
 * editors depending on feature flags. onResume applies the saved filter, subscribes roomsObserver
 * and then either waits for the Belrazo link listener or, after the fragment transition delay,
 * refreshes and registers itself as chat listener. onPause stores the filter and undoes those
 * registrations. Chat changes and editor results call viewModel.refreshData, whose results come
 * back through roomsObserver into the adapter, the empty view and the options menu. The root view
 * is inflated once per instance and returned again on later onCreateView calls, so the adapter and
 * emptyView live as long as the fragment.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.model.User;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.List;
import java.util.Objects;

import app.contacts.ContactApi;
import logging.Logger2;
import app.cyritec.CyritecActions;
import model.ListItem;
import app.chat.settings.ChangeListener;
import app.chat.settings.BelrazoHelper;
import app.rooms.RoomsAdapter;
import tasks.TaskRunner;
import app.event.viewmodel.CyriTecViewModel;

/**
 * Displays a list of Collaboration rooms as a collaboration view
 * provides a way to create rooms and Conferences
 * has a filter for different list types (all, chats, streams, unread and favourites)
 */
public class RoomsFragment extends BaseFragment implements View.OnClickListener, ChangeListener<Chat>, RoomActionListener,
        SwipeRefreshLayout.OnRefreshListener {

  /**
   * FREE_SEARCH has no menu item and no case in onPrepareOptionsMenu or onResume, so with it
   * active no filter entry is checked and the title is left as it was.
   */
  public enum CyritecFilter {
    ALL,
    UNREAD,
    FAVOURITES,
    CHATS,
    STREAMS,
    FREE_SEARCH
  }

  /**
   * Request code matched in onActivityResult for results that carry a "chatObj" extra and an
   * optional "delete" flag.
   */
  public static int chatRequestCode = 10000;
  /**
   * Static, so one dialog reference is shared by all instances. It holds only the most recently
   * shown dialog, which onPause dismisses and lets go of.
   */
  private static AlertDialog dialog = null;
  /**
   * Static, so the chosen filter outlives this fragment instance: onPause copies it from the view
   * model and onResume pushes it back, e.g. picking UNREAD, leaving and returning shows UNREAD
   * again.
   */
  private static RoomsFragment.CyritecFilter currentFilter = RoomsFragment.CyritecFilter.ALL;
  /**
   * Target request code for the event editor; any result with it only triggers a refresh, whatever
   * the resultCode.
   */
  final int createEventRequest = 1000;
  // Id for create conference dialog
  final int conferenceRequest = 1001;
  // Id for add room dialog
  final int createRoomRequest = 1002;
  /**
   * Log tag passed to Logger2.
   */
  private final String tag = "RoomsFragment";
  /**
   * Created once in onCreateView together with rootView and kept across later onCreateView calls.
   */
  private RoomsAdapter adapter;
  private View rootView;
  private View emptyView;
  private SwipeRefreshLayout swipeRefresh;
  private CyriTecViewModel viewModel;
  /**
   * Subscribed in onResume against the view lifecycle and removed in onPause, so it only feeds the
   * list while the fragment is resumed.
   */
  final Observer<List<ListItem>> roomsObserver = new Observer<List<ListItem>>() {
    @Override
    public void onChanged(@Nullable List<ListItem> rooms) {
      adapter.setData(rooms);
      setProgressVisible(false);
      // The empty-state layout is driven by the adapter's rooms, e.g. an empty result list makes
      // it VISIBLE and any room hides it.
      int visibility = adapter.getRooms().isEmpty() ? View.VISIBLE : View.GONE;
      emptyView.setVisibility(visibility);
      // Forces onPrepareOptionsMenu to run again, because menu visibility depends on the adapter's
      // item count that setData just changed.
      updateOptionsMenu();
    }
  };

  /**
   * Used only while Belrazo is not yet linked. Both callbacks post to the main thread before
   * touching views or the view model. Each removes itself, so it fires once per registration.
   */
  private final BelrazoHelper.LinkListener linkListener = new BelrazoHelper.LinkListener() {
    @Override
    public void onFailure() {
      EvrizoApplication.runOnMainThread(() -> handleFailure());
    }

    @Override
    public void onSuccess() {
      EvrizoApplication.runOnMainThread(() -> handleSuccess());
    }

    // Only hides the progress indicator; no chat listener is added, so chat changes reach this
    // fragment only after a later onResume succeeds in linking.
    private void handleFailure() {
      setProgressVisible(false);
      BelrazoHelper.getInstance(EvrizoApplication.getInstance()).removeLinkListener(this);
    }

    private void handleSuccess() {
      // Registers for chat changes before refreshing, so changes that arrive during the refresh
      // trigger another refresh.
      addChatListener(RoomsFragment.this);
      viewModel.refreshData();
      BelrazoHelper.getInstance(EvrizoApplication.getInstance()).removeLinkListener(this);
    }
  };

  /**
   * Keeps the built dialog in the static field so onPause of any instance can dismiss it.
   */
  public static void showMessageDialog(String message, Context context) {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    dialog = builder.create();
    dialog.show();
  }

  private void updateOptionsMenu() {
    // getActivity can be null when LiveData or a menu action runs while the fragment is detached,
    // and then the menu is left as it is.
    FragmentActivity act = getActivity();
    if (act != null) {
      act.invalidateOptionsMenu();
    }
  }

  private void refreshContacts() {
    // Marks the contact of each individual chat's peer as invalid through ContactApi, then reloads
    // the list so fresh contact data can be used.
    for (Chat chat : BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getIndividualChats()) {
      // Non-individual chats give a null peer and are skipped, as are peers whose unique id is
      // null or empty.
      User peerMember = chat.isIndividualChat() ? chat.getIndividualPeerMember() : null;
      if (peerMember != null && !TextUtils.isEmpty(peerMember.getUniqueId())) {
        ContactApi.getInstance(getContext()).invalidateContact(peerMember.getUniqueId());
      }
    }
    viewModel.refreshData();
  }

  /**
   * Posted from onResume after the transition delay; the refresh comes first and the fragment
   * becomes a chat listener after it.
   */
  private void refreshAndRegister() {
    viewModel.refreshData();
    addChatListener(this);
  }

  private void openCreateEventDialog() {
    EventEditDialogFragment eventEditor = new EventEditDialogFragment();
    Bundle arguments = new Bundle();
    // The event editor gets an empty argument bundle; its result returns here through
    // createEventRequest and refreshes the list.
    eventEditor.setArguments(arguments);
    eventEditor.show(getParentFragmentManager().beginTransaction(), "create_event");
    eventEditor.setTargetFragment(this, createEventRequest);
  }

  private void setProgressVisible(boolean visible) {
    // The progress indicator belongs to the host activity; under any other host this method does
    // nothing.
    if (getActivity() instanceof MainFragmentActivity) {
      ((MainFragmentActivity) getActivity()).showProgress(visible);
    }
  }

  /**
   * Dialog interaction
   *
   * @param requestCode request code
   * @param resultCode  result
   * @param data        data
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Conference editor
    if (requestCode == conferenceRequest && resultCode == 2) {
      Conference conference = data.getParcelableExtra("Conference");
      EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().createConference(conference, new AsyncCompletion<Conference>() {
        @Override
        public void onSuccess(AsyncResult<Conference> result) {
          viewModel.refreshData();
        }

        @Override
        public void onFailure(Throwable error) {
          EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_create, Toast.LENGTH_SHORT);
        }
      });
    } else if (requestCode == conferenceRequest && resultCode == 3) {
      Conference conference = data.getParcelableExtra("Conference");
      EvrizoApplication.getInstance().getAppCore().getEngine().getConferenceService().updateConference(conference, new AsyncCompletion<Conference>() {
        @Override
        public void onSuccess(AsyncResult<Conference> result) {
          viewModel.refreshData();
        }

        @Override
        public void onFailure(Throwable error) {
          EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_update, Toast.LENGTH_SHORT);
        }
      });
    }
    // room editor
    else if (requestCode == createRoomRequest && resultCode == 2 || (requestCode == createRoomRequest && resultCode == 3)) {
    }
    // Chat view request
    else if (requestCode == chatRequestCode) {
      // Handled only when the result carries a "chatObj" extra; "delete" defaults to false when
      // absent.
      if (data != null && data.hasExtra("chatObj")) {
        final Chat chat = data.getParcelableExtra("chatObj");
        boolean deleteChat = data.getBooleanExtra("delete", false);
        // Null when the host is not a MainFragmentActivity, in which case deletion still runs but
        // without the activity's preparation step and the title is not changed.
        MainFragmentActivity activity = (getActivity() != null && getActivity() instanceof MainFragmentActivity) ? (MainFragmentActivity) getActivity() : null;
        if (deleteChat) {
          Logger2.log(tag, "deleting chat...");
          if (activity != null) {
            activity.prepareChatDeletion();
          }
          // Removal runs on the main thread 400 ms later, after prepareChatDeletion has been
          // called on the activity.
          EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
              BelrazoHelper.getInstance(EvrizoApplication.getInstance()).removeChat(chat);
            }
          }, 400);
        } else if (activity != null && chat != null) {
          // A kept chat puts its topic into the toolbar title.
          setTitle(chat.getTopic());
        }
      }
    } else if (requestCode == createEventRequest) {
      viewModel.refreshData();
    }
  }

  @Override
  public void onClick(View v) {
    // Handles the two buttons of the empty-state layout wired up in onCreateView.
    switch (v.getId()) {
      case R.id.create_room_layout:
        InviteDialogFragment inviteRoomDialog = new InviteDialogFragment();
        Bundle args = new Bundle();
        // Same arguments, tag and target as the menu_create_room menu action, so both paths open
        // the same room dialog.
        args.putBoolean("isStream", true);
        inviteRoomDialog.setArguments(args);
        inviteRoomDialog.show(getParentFragmentManager().beginTransaction(), "add_room");
        inviteRoomDialog.setTargetFragment(this, createRoomRequest);
        break;
      case R.id.create_conf_layout:
        // FeatureConference wins over FeatureConferenceEnhanced; with neither set nothing happens,
        // and onCreateView hides this button in that case.
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConference, false)) {
          View emptyConfTitle = emptyView.findViewById(R.id.no_conf_title);
          // The tag is set to false in onCreateView and not changed in this class, so this path
          // opens the conference list with the editor above it.
          boolean isConfEnabled = (boolean) emptyConfTitle.getTag();
          if (!isConfEnabled) {
            ConferenceListFragment listFragment = new ConferenceListFragment();
            ((MainFragmentActivity) requireActivity()).showFragment(listFragment);
            ConferenceEditDialogFragment editDialog = new ConferenceEditDialogFragment();
            Bundle args2 = new Bundle();
            editDialog.setArguments(args2);
            editDialog.show(getParentFragmentManager().beginTransaction(), "add_conf");
            // The editor targets the new list fragment, not this one, so its conferenceRequest
            // result goes to the list.
            editDialog.setTargetFragment(listFragment, conferenceRequest);
          } else {
            ConferenceListFragment listFragment = new ConferenceListFragment();
            ((MainFragmentActivity) requireActivity()).showFragment(listFragment);
          }
        } else if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)) {
          openCreateEventDialog();
        }
    }
  }

  @Override
  public boolean onContextItemSelected(@NonNull MenuItem item) {
    // Context item ids 0 to 3 are action codes; rows come from the adapter at the "position" extra
    // of the item's intent, 0 when absent.
    switch (item.getItemId()) {
      case 0:
        CyritecActions.instance
                .pinChat(requireActivity(),
                        adapter.getRooms().get(item.getIntent().getIntExtra("position", 0)));
        return true;
      case 1:
        CyritecActions.instance.joinRoom((AppCompatActivity) requireActivity(), adapter.getRooms().get(item.getIntent().getIntExtra("position", 0)));
        return true;
      case 2:
        return true;
      case 3:
        // Calls the contact's preferred number; nothing happens without a contact extra or without
        // a number.
        ContactDTO contact = item.getIntent().getParcelableExtra("contactDTO");
        if (contact != null) {
          String number = contact.getPreferredNumber();
          if (number != null) {
            CallManager2.getInstance().placeCall(number, getActivity(), contact.getId(), contact);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Scoped to this fragment, so the view model and its filter survive configuration changes of
    // the same fragment.
    viewModel = new ViewModelProvider(this).get(CyriTecViewModel.class);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.rooms_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Set on every call, including when the cached root view is reused.
    setHasOptionsMenu(true);
    if (rootView != null) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      // Handle when this fragment is already displayed
      if (parent != null) {
        // Ends any pending removal transition on the old parent so the same view can be returned
        // and attached again.
        parent.endViewTransition(rootView);
      }
    } else {
      // the view is inflated once and reused afterwards
      rootView = inflater.inflate(R.layout.rooms_list, container, false);
      RecyclerView recyclerView = rootView.findViewById(R.id.rv_chat_list);
      recyclerView.setHasFixedSize(true);
      emptyView = rootView.findViewById(R.id.empty);
      emptyView.findViewById(R.id.create_room_layout).setOnClickListener(this);
      emptyView.findViewById(R.id.create_conf_layout).setOnClickListener(this);
      // Read by onClick: false opens the conference list with the editor on top, as the shortcut creates one.
      emptyView.findViewById(R.id.no_conf_title).setTag(false);

      // The conference shortcut is hidden only when both conference features are off.
      if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConference, false) && !AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)) {
        emptyView.findViewById(R.id.create_conf_layout).setVisibility(View.GONE);
      }

      adapter = new RoomsAdapter(this);
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      recyclerView.setAdapter(adapter);
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
      setTitle(getString(R.string.stream_title));
      // Long-presses open a context menu whose choices land in onContextItemSelected.
      registerForContextMenu(recyclerView);
      swipeRefresh = rootView.findViewById(R.id.swipe_container);
      // Pull-to-refresh calls onRefresh on this fragment.
      swipeRefresh.setOnRefreshListener(this);
    }
    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Read once and used by the conference entries; the meet-now entry reads the same setting
    // again.
    boolean useEventFragment = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false);
    switch (item.getItemId()) {
      case R.id.menu_meet_now:
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)) {
          // The enhanced conference feature switches to MeetNowDialogFragment2; both variants open
          // under the "meet_now" tag with empty arguments.
          MeetNowDialogFragment2 meetNowFragment2 = new MeetNowDialogFragment2();
          Bundle args2 = new Bundle();
          meetNowFragment2.setArguments(args2);
          meetNowFragment2.show(getParentFragmentManager().beginTransaction(), "meet_now");
        } else {
          MeetNowDialogFragment meetNowFragment = new MeetNowDialogFragment();
          Bundle args = new Bundle();
          meetNowFragment.setArguments(args);
          meetNowFragment.show(getParentFragmentManager().beginTransaction(), "meet_now");
        }
        return true;
      case R.id.menu_create_conference:
        if (useEventFragment) {
          openCreateEventDialog();
        } else {
          // open the conference list with a conference dialog open
          ConferenceListFragment listFragment = new ConferenceListFragment();
          ((MainFragmentActivity) requireActivity()).showFragment(listFragment);
          ConferenceEditDialogFragment editDialog = new ConferenceEditDialogFragment();
          Bundle args = new Bundle();
          editDialog.setArguments(args);
          editDialog.show(getParentFragmentManager().beginTransaction(), "add_conf");
          editDialog.setTargetFragment(listFragment, conferenceRequest);
        }
        return true;
      case R.id.menu_view_conferences:
        if (useEventFragment) {
          // Enhanced conferences are listed by EventListFragment, plain ones by
          // ConferenceListFragment.
          EventListFragment listFragment = new EventListFragment();
          ((MainFragmentActivity) requireActivity()).showFragment(listFragment);
        } else {
          ConferenceListFragment listFragment = new ConferenceListFragment();
          ((MainFragmentActivity) requireActivity()).showFragment(listFragment);
        }
        return true;
      case R.id.menu_create_room:
        // open the dialog fragment
        InviteDialogFragment inviteRoomDialog = new InviteDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isStream", true);
        inviteRoomDialog.setArguments(args);
        inviteRoomDialog.show(getParentFragmentManager().beginTransaction(), "add_room");
        inviteRoomDialog.setTargetFragment(this, createRoomRequest);
        return true;
      case R.id.menu_filter_all:
        // Each filter entry sets the view model filter, renames the toolbar and invalidates the
        // menu so the check mark and filter icon follow.
        viewModel.setFilter(CyritecFilter.ALL);
        setTitle(getString(R.string.cyritec_filter_type_all));
        updateOptionsMenu();
        return true;
      case R.id.menu_filter_chat:
        viewModel.setFilter(CyritecFilter.CHATS);
        setTitle(getString(R.string.cyritec_filter_type_chat));
        updateOptionsMenu();
        return true;
      case R.id.menu_filter_stream:
        viewModel.setFilter(CyritecFilter.STREAMS);
        setTitle(getString(R.string.cyritec_filter_type_stream));
        updateOptionsMenu();

        return true;
      case R.id.menu_filter_unread:
        viewModel.setFilter(CyritecFilter.UNREAD);
        setTitle(getString(R.string.cyritec_filter_type_unread));
        updateOptionsMenu();

        return true;
      case R.id.menu_filter_favourites:
        viewModel.setFilter(CyritecFilter.FAVOURITES);
        setTitle(getString(R.string.cyritec_filter_type_favorite));
        updateOptionsMenu();

        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved before the listeners are removed so onResume can restore it even if a new instance is
    // created.
    currentFilter = viewModel.getFilter();
    // Every Belrazo listener is removed so no callback reaches this fragment while paused. onResume
    // adds them again.
    BelrazoHelper.getInstance(EvrizoApplication.getInstance()).removeLinkListener(linkListener);
    // Every chat and link registration is dropped while paused; onResume adds them again.
    BelrazoHelper.getInstance(EvrizoApplication.getInstance()).removeChatListener(this);
    BelrazoHelper.getInstance(EvrizoApplication.getInstance()).clearChatListener();
    // stop progress
    setProgressVisible(false);
    // cancel the (potentially visible) dialog box
    if (dialog != null) {
      // Dismisses whatever dialog showMessageDialog last showed and drops the reference.
      dialog.dismiss();
      dialog = null;
    }

    // remove live data listener
    if (viewModel.getResults().hasObservers()) {
      viewModel.getResults().removeObserver(roomsObserver);
    }
  }

  @Override
  public void onPrepareOptionsMenu(@NonNull Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Visibility is first set from the item count and then overridden by feature flags, e.g. an
    // empty list with FeatureConference on still shows both conference entries, while the filter
    // entry follows only the count.
    if (adapter.getItemCount() == 0) {
      menu.findItem(R.id.menu_create_conference).setVisible(false);
      menu.findItem(R.id.menu_view_conferences).setVisible(false);
      menu.findItem(R.id.menu_create_room).setVisible(false);
      menu.findItem(R.id.menu_view_filters).setVisible(false);
    } else {
      menu.findItem(R.id.menu_create_conference).setVisible(true);
      menu.findItem(R.id.menu_view_conferences).setVisible(true);
      menu.findItem(R.id.menu_create_room).setVisible(true);
      menu.findItem(R.id.menu_view_filters).setVisible(true);
    }
    // With neither collaboration nor rooms enabled, create-room stays hidden even when the list
    // has items.
    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false) || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false)) {
      menu.findItem(R.id.menu_create_room).setVisible(true);
    } else {
      menu.findItem(R.id.menu_create_room).setVisible(false);
    }

    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConference, false) || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)) {
      menu.findItem(R.id.menu_create_conference).setVisible(true);
      menu.findItem(R.id.menu_view_conferences).setVisible(true);
      menu.findItem(R.id.menu_meet_now).setVisible(true);
    } else {
      menu.findItem(R.id.menu_create_conference).setVisible(false);
      menu.findItem(R.id.menu_view_conferences).setVisible(false);
      menu.findItem(R.id.menu_meet_now).setVisible(false);
    }


    if (menu.findItem(R.id.menu_view_filters).hasSubMenu()) {
      SubMenu subMenu = menu.findItem(R.id.menu_view_filters).getSubMenu();
      // Makes the filter group exclusive, so it behaves like radio buttons.
      subMenu.setGroupCheckable(Menu.NONE, true, true);
    }

    // All checks are cleared first, then only the current filter is checked.
    menu.findItem(R.id.menu_filter_all).setChecked(false);
    menu.findItem(R.id.menu_filter_chat).setChecked(false);
    menu.findItem(R.id.menu_filter_stream).setChecked(false);
    menu.findItem(R.id.menu_filter_unread).setChecked(false);
    menu.findItem(R.id.menu_filter_favourites).setChecked(false);

    switch (viewModel.getFilter()) {
      case ALL:
        menu.findItem(R.id.menu_filter_all).setChecked(true);
        break;
      case CHATS:
        menu.findItem(R.id.menu_filter_chat).setChecked(true);
        break;
      case STREAMS:
        menu.findItem(R.id.menu_filter_stream).setChecked(true);
        break;
      case UNREAD:
        menu.findItem(R.id.menu_filter_unread).setChecked(true);
        break;
      case FAVOURITES:
        menu.findItem(R.id.menu_filter_favourites).setChecked(true);
        break;
    }

    // The outline icon marks the ALL filter; any other filter gets the filled icon.
    if (viewModel.getFilter() == CyritecFilter.ALL) {
      menu.findItem(R.id.menu_view_filters).setIcon(R.drawable.ic_navbar_filteroutline);
    } else {
      menu.findItem(R.id.menu_view_filters).setIcon(R.drawable.ic_navbar_filter);
    }
  }

  @Override
  public void onRefresh() {
    // refreshContacts is handed to TaskRunner, and the spinner stops after a fixed 1500 ms whether
    // or not the refresh has finished.
    TaskRunner.execute(this::refreshContacts);

    EvrizoApplication.runOnMainThreadDelayed(RoomsFragment.this::stopRefreshing, 1500);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Applies the filter saved in onPause and renames the toolbar to match.
    viewModel.setFilter(currentFilter);
    switch (viewModel.getFilter()) {
      case ALL:
        setTitle(getString(R.string.cyritec_filter_type_all));
        break;
      case CHATS:
        setTitle(getString(R.string.cyritec_filter_type_chat));
        break;
      case STREAMS:
        setTitle(getString(R.string.cyritec_filter_type_stream));
        break;
      case UNREAD:
        setTitle(getString(R.string.cyritec_filter_type_unread));
        break;
      case FAVOURITES:
        setTitle(getString(R.string.cyritec_filter_type_favorite));
        break;
    }
    // cancel notification
    if (getActivity() != null) {
      // Cancels notification 12 through NotificationHandler when an activity is attached.
      NotificationHandler.getInstance(getActivity()).cancelNotification(12);
    }

    // Bound to the view lifecycle; onPause removes it again.
    viewModel.getResults().observe(getViewLifecycleOwner(), roomsObserver);
    BelrazoHelper.getInstance(EvrizoApplication.getInstance()).registerChangeListener();
    // Progress is shown only while the list is empty; roomsObserver, a link failure or onPause
    // hide it.
    if (adapter.getRooms().isEmpty()) {
      setProgressVisible(true);
    }

    // Without a Belrazo link the fragment waits for linkListener; with one it refreshes and
    // registers after the transition duration.
    if (!BelrazoHelper.getInstance(EvrizoApplication.getInstance()).isLinked()) {
      BelrazoHelper.getInstance(EvrizoApplication.getInstance()).addLinkListener(linkListener);
    } else {
      // Refresh the data after the transition and then register the chat listener
      EvrizoApplication.runOnMainThreadDelayed(RoomsFragment.this::refreshAndRegister, getResources().getInteger(R.integer.fragment_transition_duration));
    }
  }

  /**
   * All chat listener registration goes through here to the BelrazoHelper singleton.
   */
  private void addChatListener(ChangeListener<Chat> listener) {
    BelrazoHelper.getInstance(EvrizoApplication.getInstance()).addChatListener(listener);
  }

  private void stopRefreshing() {
    // Run by onRefresh 1500 ms after a pull.
    swipeRefresh.setRefreshing(false);
  }

  private void setTitle(String title) {
    ((MainFragmentActivity) requireActivity()).setToolbarTitle(title);
  }

  @Override
  public void onRoomOpened(ListItem item) {
    // Room row actions from the adapter are passed on to CyritecActions with the host activity.
    CyritecActions.instance.openRoom((AppCompatActivity) requireActivity(), item);
  }

  @Override
  public void onRoomDeletedOrLeft(ListItem item) {
    CyritecActions.instance.deleteOrLeaveRoom((AppCompatActivity) requireActivity(), item);
  }

  @Override
  public void onRoomDetailsShown(ListItem item) {
    CyritecActions.instance.showRoomDetails(requireActivity(), item);
  }

  @Override
  public void onCreated(List<Chat> list) {
    // Chat created, deleted and updated events reload the whole list; the passed chats are not
    // read.
    viewModel.refreshData();
  }

  @Override
  public void onDeleted(List<Chat> list) {
    viewModel.refreshData();
  }

  @Override
  public void onUpdated(List<Chat> list) {
    viewModel.refreshData();
  }

  @Override
  public void onRoomJoined(ListItem item) {
    CyritecActions.instance.joinRoom((AppCompatActivity) requireActivity(), item);
  }

  /**
   * Callbacks for a chosen conference, a chosen collaboration room id and a request for conference
   * details.
   */
  public interface ConferenceCallback {
    void onConferenceSelected(Conference conference);

    void onCollaborationRoomSelected(String id);

    void onConferenceDetails(Conference conference);
  }
}
