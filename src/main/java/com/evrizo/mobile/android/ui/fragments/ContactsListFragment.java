/*
 * Shows the user's contacts in a swipe-to-refresh list with a search action. With a query, server
 * results and address-book results are merged under two header rows; without one, only favorite
 * and VIP entries are kept. Typed text is debounced through a main-looper handler that calls
 * requestContacts, which zips the server and local streams, updates the empty view and loading
 * indicators, and hands the result to the adapter as its observer. Long-press menu items dispatch
 * to call, chat, email, SMS, share, transfer, invite and removal actions. The retained rootView,
 * adapter and searchQuery are shared by all of these, so onCreateView must have run before any
 * request.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.ContactLoader;
import app.contacts.ContactUtils;
import app.contacts.ContactsAdapter;
import app.contacts.ContactsManager2;

import com.android.volley.VolleyError;
import com.belrazo.sdk.chat.model.Chat;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.CallTransferManager;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ShareHelper;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.conference.Participant;
import com.evrizo.mobile.android.BelrazoCredentialsManager;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactsDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import app.chat.settings.BelrazoHelper;
import contactsync.ContactsSyncUtil;
import logging.Logger2;
import carddav.CardDavSync;
import voip.DialerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class ContactsListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, ContactsAdapter.PermissionListener {
    private final String logTag = "ContactsListFragmentRx";
    /**
     * Matched in onActivityResult against the result carrying a "binderId"; also passed as the
     * target request code of the invite dialog opened from the context menu, so that dialog's
     * result lands in the same branch.
     */
    private final int requestCode = 7;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ContactsAdapter adapter;
    /**
     * Holds the most recent remove-contact dialog; assigned only by showRemoveContactDialog.
     */
    Dialog dialog;
    /**
     * Kept across view recreation: onCreateView hands back this same instance once it is set, so
     * the adapter, swipe layout and list built with it survive.
     */
    private View rootView;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Created lazily on the first request and then reused for every later one.
     */
    private ContactLoader contactsLoader;
    /**
     * The query most recently applied by SearchHandler; empty means the favorites view. onRefresh,
     * the permission result and menu restoration all re-use it.
     */
    private String searchQuery = "";

    public ContactsListFragment() {
    }

    /**
     * Filters the server list in place. An entry is kept when its status parses to FAVORITE or
     * VIP, or, when it has no status, when isInlist is true. Example: [A FAVORITE, B no status and
     * not in list, C VIP] leaves [A, C]. A status string naming no enum constant makes valueOf
     * throw IllegalArgumentException, which surfaces as an error of the request pipeline.
     */
    private void removeNonFavorites(@NonNull ContactsDTO finalContacts) {
        if (finalContacts.getContact() != null && !finalContacts.getContact().isEmpty()) {
            // Entries to drop are collected first and removed after the loop, because removing
            // from the list while iterating it would throw ConcurrentModificationException.
            List<ContactDTO> nonFavorites = new ArrayList<>();
            for (ContactDTO each : finalContacts.getContact()) {
                boolean allowed;
                if (!TextUtils.isEmpty(each.getContactStatus())) {
                    ContactDTO.ContactStatus contactStatus = ContactDTO.ContactStatus.valueOf(each.getContactStatus());
                    allowed = contactStatus == ContactDTO.ContactStatus.FAVORITE || contactStatus == ContactDTO.ContactStatus.VIP;
                } else {
                    allowed = each.isInlist();
                }
                if (!allowed) {
                    nonFavorites.add(each);
                }
            }

            if (!nonFavorites.isEmpty()) {
                finalContacts.getContact().removeAll(nonFavorites);
            }
        }
    }

    /**
     * Builds and subscribes the request pipeline. Each server emission is zipped with the local
     * address-book result; the combined list is shaped for search or favorites mode, and the view
     * state is updated. The result is returned to the adapter. shouldSync is passed straight to
     * the server call: true from refresh and search, false after a permission grant.
     */
    private void requestContacts(@NonNull final String query, boolean shouldSync) {
        Logger2.debug(logTag, "requestContacts : " + query + " , " + shouldSync);

        if (contactsLoader == null) {
            contactsLoader = new ContactLoader();
        }

        // Server side of the merge; its emissions drive the flatMap below.
        Observable<ContactsDTO> server = ContactsManager2.getInstance(EvrizoApplication.getInstance()).getContacts(query, shouldSync);
        // cache() means a retry triggered by retryWhen, which resubscribes the whole chain, reuses
        // the first address-book load instead of reading it again. onErrorReturnItem turns a local
        // failure into an empty ContactsDTO, so only server errors can fail the zip.
        final Observable<ContactsDTO> local = contactsLoader.loadContacts(EvrizoApplication.getInstance(), query).cache().onErrorReturnItem(new ContactsDTO());

        // The activity-level loading state is switched on only for searches; it is switched off
        // again in both the success and the error path.
        setActivityLoading(!TextUtils.isEmpty(query));
        server.flatMap(new Function<ContactsDTO, ObservableSource<ContactsDTO>>() {
            @Override
            public ObservableSource<ContactsDTO> apply(ContactsDTO contactsDTO) throws Exception {
                // The server item is emitted synchronously, and the local item arrives on the main
                // thread. The combining function therefore runs when the local item is delivered,
                // which is where it touches rootView and swipeRefreshLayout.
                return Observable.zip(Observable.just(contactsDTO), local.observeOn(AndroidSchedulers.mainThread()), new BiFunction<ContactsDTO, ContactsDTO, ContactsDTO>() {
                    @Override
                    public ContactsDTO apply(ContactsDTO server, ContactsDTO local) throws Exception {
                        if (!TextUtils.isEmpty(query)) {
                            //adding headers
                            ContactDTO evrizoHeader = new ContactDTO();
                            evrizoHeader.setId("header_one");
                            evrizoHeader.setFirstname("Acme Contacts");
                            evrizoHeader.setType("header");

                            // The contains check relies on ContactDTO equality, so a header
                            // already present from an earlier pass is not added twice.
                            if (!server.getContact().contains(evrizoHeader)) {
                                // Final search order: header_one, server contacts, header_two,
                                // then either the local contacts or the permission prompt row.
                                server.getContact().add(0, evrizoHeader);
                            }

                            ContactDTO phoneHeader = new ContactDTO();
                            phoneHeader.setId("header_two");
                            phoneHeader.setFirstname("Local Contacts");
                            phoneHeader.setType("header");

                            if (!server.getContact().contains(phoneHeader)) {
                                server.getContact().add(phoneHeader);
                            }

                            // The prompt row replaces local results only when nothing came back
                            // locally and the contacts permission is missing. With permission
                            // granted but no matches, an empty list is appended and header_two
                            // stands alone.
                            if (local.getContact().isEmpty() && !PermissionManager.getInstance().hasContactsPermissions(getActivity())) {
                                ContactDTO localLayout = new ContactDTO();
                                localLayout.setId("contact_permission_layout");
                                localLayout.setFirstname(getString(R.string.did_not_find_your_contact));
                                localLayout.setType("permission_layout");
                                localLayout.setLastname(getString(R.string.tap_to_see_contacts_from_address_book));

                                if (!server.getContact().contains(localLayout)) {
                                    server.getContact().add(localLayout);
                                }
                            } else {
                                server.getContact().addAll(local.getContact());
                            }
                        } else {
                            // without a query only favorite and VIP contacts are listed
                            removeNonFavorites(server);
                        }

                        // Uses the list as shaped for the current mode, so a favorites view with
                        // no favorites also shows the empty view.
                        if (server.getContact().isEmpty()) {
                            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                        } else {
                            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
                        }

                        Logger2.debug(logTag, "requestContacts : " + server.getContact().size());

                        // CardDAV sync starts only for a response with no query, when
                        // isSyncEnabled reports false and the contacts permission is held.
                        final boolean updateContactsWithServer = TextUtils.isEmpty(server.getQuery()) && !ContactsSyncUtil.Companion.isSyncEnabled();
                        if(updateContactsWithServer && PermissionManager.getInstance().hasContactsPermissions(getActivity())) {
                            CardDavSync.getInstance().startSync(getActivity());
                        }
                        Logger2.debug(logTag, "requestContacts after sync triggered ");
                        // Success path clears every loading indicator here; the error path repeats
                        // the same three calls in doOnError.
                        hideProgressBar();
                        swipeRefreshLayout.setRefreshing(false);
                        setActivityLoading(false);

                        return server;
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
              @Override
              public ObservableSource<?> apply(Observable<Throwable> throwableObserver) throws Exception {
                  // retry only on HTTP 403, at most twice with a one second delay
                  return throwableObserver.zipWith(Observable.range(1, 3), new BiFunction<Throwable, Integer, Integer>() {
                      @Override
                      public Integer apply(Throwable throwable, Integer integer) throws Exception {
                          VolleyError volleyError = throwable instanceof VolleyError ? ((VolleyError) throwable) : null;
                          if (volleyError == null || volleyError.networkResponse == null || volleyError.networkResponse.statusCode != 403) {
                              return 3;
                          }

                          return integer;
                      }
                  }).flatMap(new Function<Integer, ObservableSource<?>>() {
                      @Override
                      public ObservableSource<?> apply(Integer i) throws Exception {
                          if (i >= 3) {
                              // The error passed downstream is a new, message-less Throwable built
                              // by the supplier, not the original VolleyError.
                              return Observable.error(Throwable::new);
                          }

                          // Emitting from the timer is what makes retryWhen resubscribe the chain.
                          return Observable.timer(1000, TimeUnit.MILLISECONDS);
                      }
                  });

              }
          })
          .doOnError(throwable -> {
              hideProgressBar();
              swipeRefreshLayout.setRefreshing(false);
              setActivityLoading(false);
          })
          .subscribe(adapter);
    }

    /**
     * Does nothing when the fragment is detached or hosted by another activity, since instanceof
     * is false for a null activity.
     */
    private void setActivityLoading(boolean isLoading) {
        if(getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity)getActivity()).setLoading(isLoading);
        }
    }

    /**
     * Confirmation dialog for removing a contact. OK deletes it on an IO thread; on completion the
     * list is reloaded with the current query, and on failure a toast names the contact.
     */
    private void showRemoveContactDialog(final ContactDTO contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.dialog_removing_contact_title));

        builder.setMessage(getString(R.string.dialog_removing_contact_message, contact.getFullName()));

        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContactsManager2.getInstance(getActivity()).deleteContact(contact).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                    @Override public void onSubscribe(Disposable d) {
                    }

                    @Override public void onNext(Object value) {
                    }

                    @Override public void onError(Throwable e) {
                        EvrizoAlertsManager.getInstance()
                                .showToastMessage(EvrizoApplication.getInstance()
                                                          .getString(R.string.toast_contact_remove_failed, contact.getFullName()),
                                                  Toast.LENGTH_SHORT);
                    }

                    @Override public void onComplete() {
                        onRefresh();
                    }
                });

                // Dismisses right away, without waiting for the deletion to finish.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The message is set again on the shown dialog's own TextView. This assumes the dialog
        // layout contains android.R.id.message.
        dialog = builder.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setText(getString(R.string.dialog_removing_contact_message,
                                                                                 contact.getFullName()));
    }

    /**
     * Does nothing when the view is not created yet or the layout has no progress_bar.
     */
    public void hideProgressBar() {
        if (getView() != null) {
            View progressBar = getView().findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The listener is detached first, so text the SearchView clears while collapsing is not posted
     * to searchHandler as a new query. onResume attaches it again.
     */
    public void collapseSearch() {
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);

            if (!searchView.isIconified() && searchMenuItem != null) {
                searchMenuItem.collapseActionView();
            }
        }
    }

    /**
     * Counterpart of hideProgressBar with the same null guards. onResume calls it only when the
     * adapter has no items.
     */
    public void showProgressBar() {
        if (getView() != null) {
            View progressBar = getView().findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Non-cancelable dialog whose only actions are opening the app settings or dismissing. It is
     * used when the system will no longer show the permission prompt.
     */
    public void showPermissionDeniedDialog(Context context) {
        if (context != null) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.contact_permission_denial);
            alertDialog.setTitle(R.string.contacts_permission);
            alertDialog.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionManager.getInstance().openAppSettings();
                }
            });

            alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Retry requests the permission again through PermissionManager; its result comes back in
     * onRequestPermissionsResult.
     */
    public void showPermissionRationaleDialog(Context context) {
        if (context != null) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            // Non-cancelable, so the user must choose Retry or Cancel.
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.contacts_permission_reason);
            alertDialog.setTitle(R.string.contacts_permission);
            alertDialog.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionManager.getInstance().requestContactsPermissions(ContactsListFragment.this);
                }
            });

            alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Invite results carry a "binderId"; when one is present and the fragment is attached,
        // that chat is opened.
        if (requestCode == this.requestCode && data != null) {
            String id = data.getStringExtra("binderId");
            if (!TextUtils.isEmpty(id) && getActivity() != null) {
                BelrazoHelper.getInstance(EvrizoApplication.getInstance()).openChatById(id, (MainFragmentActivity) getActivity(), null);
            }
        } else if (requestCode == RoomsFragment.chatRequestCode && data != null) {
            if (data.hasExtra("chatObj")) {
                final Chat chat = data.getParcelableExtra("chatObj");
                boolean deleted = data.getBooleanExtra("delete", false);
                // Stays null when the host is not MainFragmentActivity; the deletion still runs
                // but prepareChatDeletion and the title update are skipped.
                MainFragmentActivity main = null;
                if (getActivity() != null && getActivity() instanceof MainFragmentActivity) {
                    main = (MainFragmentActivity) getActivity();
                }

                if (deleted) {
                    Logger2.info(logTag, "deleting chat...");
                    if (main != null) {
                        main.prepareChatDeletion();
                    }

                    // The host is notified through prepareChatDeletion first; the chat itself is
                    // removed 400 ms later.
                    EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != null) {
                                BelrazoHelper.getInstance(EvrizoApplication.getInstance()).removeChat(chat);
                            }

                        }
                    }, 400);
                } else if (main != null && chat != null) {
                    main.setActionBarTitle(chat.getTopic());
                }
            }
        }
    }

    /**
     * Returns true only when it collapsed an expanded search view; otherwise false, leaving the
     * press unhandled.
     */
    public boolean onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            if (searchMenuItem != null) {
                searchMenuItem.collapseActionView();
                return true;
            }
        }
        return false;
    }

    /**
     * The contact and vcard come from tags on the item's action view, and both stay null when
     * there is none. Each menu id branch returns true except unknown ids, which fall back to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Participant participant;
        VcardDTO vcard = null;
        ContactDTO contact = null;
        Bitmap photo;

        if (item.getActionView() != null) {
            contact = (ContactDTO) item.getActionView().getTag(R.id.TAG_VIEW_HOLDER);
            vcard = (VcardDTO) item.getActionView().getTag(R.id.TAG_VIEW_HOLDER_2);
        }

        if (item.getItemId() == R.id.context_menu_call_single_number
                || item.getItemId() == R.id.context_menu_call_multiple_numbers) {
            // A contact's preferred number wins; otherwise the "number" extra of the item's intent
            // is dialed without a contact id.
            if (contact != null && !TextUtils.isEmpty(contact.getPreferredNumber())) {
                CallManager2.getInstance()
                                  .placeCall(contact.getPreferredNumber(), this.getActivity(), contact.getId(), contact);
                requireActivity().closeContextMenu();
            } else if (item.getIntent() != null && item.getIntent().getExtras() != null) {
                String number = item.getIntent().getExtras().getString("number");
                CallManager2.getInstance().placeCall(number,this.getActivity(), null, null);
            }

            return true;
        } else if (item.getItemId() == R.id.context_menu_add) {
            if (contact != null) {
                // Address-book contacts are handed to the host by lookup key; other types are
                // added through the server. A failure shows a toast with an empty name.
                if ("LOCAL".equals(contact.getType())) {
                    ((MainFragmentActivity) requireActivity()).addLocalContact(contact.lookup, null);

                } else {
                    ContactsManager2.getInstance(EvrizoApplication.getInstance()).addContact(contact).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                        @Override public void onSubscribe(Disposable d) {
                        }

                        @Override public void onNext(Object value) {
                        }

                        @Override public void onError(Throwable e) {
                            EvrizoAlertsManager.getInstance()
                                    .showToastMessage(EvrizoApplication.getInstance()
                                                              .getString(R.string.toast_contact_add_failed, ""),
                                                      Toast.LENGTH_SHORT);
                        }

                        @Override public void onComplete() {
                        }
                    });
                }
            }

            return true;
        } else if (item.getItemId() == R.id.context_menu_chat) {
            if (contact != null) {
                // Direct chat only when collaboration is enabled and the contact is a linked
                // organization contact. Otherwise a toast is shown and the host, which must
                // implement ChatListFragment.ChatListListener, opens session details.
                if (BelrazoCredentialsManager.isCollaborationEnabled() && ContactUtils.isLinkedOrgContact(contact)) {
                    BelrazoHelper.getInstance(EvrizoApplication.getInstance()).startChatWithUser(contact.getId(), (MainFragmentActivity) getActivity(), contact);
                } else {
                    EvrizoAlertsManager.getInstance().showToastMessage("Collaboration not initialized", Toast.LENGTH_SHORT);
                    Bundle args = new Bundle();
                    args.putString("id", contact.getId());
                    args.putString("displayname", contact.getFullName());
                    args.putBoolean("collaboration", ContactUtils.isLinkedOrgContact(contact));

                    ((ChatListFragment.ChatListListener) requireActivity()).openSessionDetails(args);
                }
            }

            return true;
        } else if (item.getItemId() == R.id.context_menu_email) {
            try {

                Intent intent = null;
                // Without a vcard no intent is built and nothing happens; a device with no mail
                // app shows a toast instead of crashing.
                if (vcard != null) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", vcard.getDescription().getEmail().getValue(), null));
                }

                if (intent != null) {
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException ex) {
                EvrizoAlertsManager.getInstance()
                        .showToastMessage("Could not find a email application", Toast.LENGTH_LONG);
            }

            return true;
        } else if (item.getItemId() == R.id.context_menu_remove) {
            if (contact != null) {
                showRemoveContactDialog(contact);
            }

            return true;
        } else if (item.getItemId() == R.id.context_menu_share) {
            // The photo is the third tag on the action view; contact and vcard may be null here.
            photo = (Bitmap) item.getActionView().getTag(R.id.TAG_VIEW_HOLDER_3);
            ShareHelper.getInstance(getActivity()).shareContact(contact, vcard, photo);
            return true;
        } else if (item.getItemId() != R.id.context_menu_sms_multiple_numbers && item.getItemId() != R.id.context_menu_sms_single_number) {
            if (item.getItemId() != R.id.context_menu_transfer_multiple_numbers && item.getItemId() != R.id.context_menu_transfer_single_number) {
                // Id 99 is consumed with no action.
                if (item.getItemId() == 99) {
                    return true;
                } else if (item.getItemId() == 100) {
                    participant = new Participant();
                    participant.setId(item.getIntent().getStringExtra("contact.id"));
                    participant.setFirstName(item.getIntent().getStringExtra("name"));
                    ArrayList<Participant> contacts = new ArrayList<>();
                    contacts.add(participant);

                    InviteDialogFragment inviteFragment = new InviteDialogFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isStream", true);
                    args.putParcelableArrayList("participants", contacts);
                    inviteFragment.setArguments(args);

                    // The target request code is the field value 7, so the dialog's result reaches
                    // the "binderId" branch of onActivityResult.
                    inviteFragment.show(getParentFragmentManager().beginTransaction(), "add_collab");
                    inviteFragment.setTargetFragment(this, requestCode);
                    return true;
                } else if (item.getItemId() == 101) {
                    List<String> contacts = new ArrayList<>();
                    contacts.add(item.getIntent().getStringExtra("contact.id"));
                    String sessionId = item.getIntent().getStringExtra("sessionId");
                    // The contact id and session id come from the menu item's intent extras.
                    BelrazoHelper.getInstance(EvrizoApplication.getInstance()).inviteToChat(sessionId, contacts, true, (MainFragmentActivity) requireActivity());
                    return true;
                }

                return super.onContextItemSelected(item);
            }

            // A "blindTransfer" action opens the blind-transfer dialog, and only for a contact
            // with a preferred number. Every other transfer uses the contact's number or else the
            // intent's "number" and "name" extras.
            if (item.getIntent() != null && !TextUtils.isEmpty(item.getIntent().getAction()) && item.getIntent().getAction().equals("blindTransfer")) {
                if (contact != null && !TextUtils.isEmpty(contact.getPreferredNumber())) {

                    String phoneNumber = contact.getPreferredNumber();
                    String name = contact.getFullName();

                    CallTransferManager.showVoipBlindTransferDialog(getContext(), phoneNumber, name);
                }
            } else {
                String number = "";
                String name = "";

                if (contact != null && !TextUtils.isEmpty(contact.getPreferredNumber())) {

                    number = contact.getPreferredNumber();
                    name = contact.getFullName();
                } else if (item.getIntent() != null && item.getIntent().getExtras() != null) {

                    number = item.getIntent().getStringExtra("number");
                    name = item.getIntent().getStringExtra("name");
                }

                // With no number from either source, no transfer starts; the context menu is still
                // closed.
                if (!TextUtils.isEmpty(number)) {
                    CallTransferManager.startTransfer((AppCompatActivity) getActivity(), number, name, new CallTransferManager.TransferResultListener() {
                        @Override
                        public void onTransferSuccess(CallTransferManager.TransferMethod method, AppSettings.TransferType type, String responseBody) {
                            // A success toast appears only for a blind transfer done over HTTP;
                            // other successes are silent.
                            if (type == AppSettings.TransferType.BLIND_TRANSFER && method == CallTransferManager.TransferMethod.HTTP) {
                                EvrizoAlertsManager.getInstance().showToastResource(R.string.transfer_done, Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onTransferFailure(CallTransferManager.TransferMethod method, int responseCode, String responseMessage) {
                            EvrizoAlertsManager.getInstance().showErrorAlert("transferfailed", responseMessage, true);
                        }
                    });
                }
            }

            if (getActivity() != null) {
                getActivity().closeContextMenu();
            }
            return true;
        } else {
            // SMS opens only when the item's intent carries a "number" extra; the menu item is
            // consumed either way.
            if (item.getIntent() != null && item.getIntent().getExtras() != null && item.getIntent().getExtras().containsKey("number")) {
                Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", item.getIntent().getExtras().getString("number"), null));
                startActivity(messageIntent);
            }
            return true;
        }
    }

    /**
     * Inflates the search menu and wires the SearchView to this fragment. When a query is
     * remembered, the view is expanded and refilled. The text change that setQuery causes posts a
     * message, but SearchHandler skips it because the text equals searchQuery.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);
        searchMenuItem = menu.findItem(R.id.search);

        // Make the action bar background transparent
        ((AppCompatActivity) requireActivity()).getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(EvrizoApplication.getInstance(), android.R.color.transparent)));

        searchView = (SearchView) searchMenuItem.getActionView();
        // Keeps the search field from taking focus while the menu is built.
        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.abc_search_hint));

        if (!TextUtils.isEmpty(searchQuery)) {
            searchMenuItem.expandActionView();
            searchView.setQuery(searchQuery, true);
            searchView.clearFocus();
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Sets the soft input mode to adjust nothing while the list is shown; onDestroyView restores
     * ADJUST_RESIZE.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        if (requireActivity().getWindow() != null) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // A retained view may still be part of a pending removal transition on its old parent;
        // ending it lets the same view be returned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.endViewTransition(rootView);
            }

            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.contact_list_rx, container, false);
            swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);

            RecyclerView recyclerView = rootView.findViewById(R.id.contacts_recyclerview);
            adapter = new ContactsAdapter(getContext(), this);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            setHasOptionsMenu(true);
            registerForContextMenu(recyclerView);

            // Tapping the empty view opens the search action, unless it is already expanded.
            rootView.findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(searchMenuItem != null && !searchMenuItem.isActionViewExpanded()) {
                        searchMenuItem.expandActionView();
                    }
                }
            });

            return rootView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requireActivity().getWindow() != null) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the dialer dialog with this fragment as target and request code 100.
        if (item.getItemId() == R.id.menu_dialer) {
            DialerDialog dialog = new DialerDialog();
            dialog.show(getParentFragmentManager().beginTransaction(), "add");

            dialog.setTargetFragment(this, 100);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the query listener so no search is queued while paused; onResume attaches it again.
     */
    @Override
    public void onPause() {
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        hideProgressBar();
        super.onPause();
    }

    /**
     * Debounces typing: each change replaces any pending message and reposts it 700 ms later.
     * Typing "a", "ab", "abc" less than 700 ms apart leaves only "abc", handled 700 ms after the
     * last keystroke. what and arg1 are both 0, which SearchHandler and removeMessages(0) match.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        Message message = Message.obtain();
        message.arg1 = 0;
        message.what = 0;
        message.obj = query;

        if (searchHandler.hasMessages(0)) {
            searchHandler.removeMessages(0);
        }

        searchHandler.sendMessageDelayed(message, 700L);

        return true;
    }

    /**
     * Returning false leaves submit handling to the SearchView; searches are driven only by text
     * changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Swipe refresh, resume and delete completion all reload the current query with server sync
     * enabled.
     */
    @Override
    public void onRefresh() {
        requestContacts(searchQuery, true);
    }

    /**
     * Handles only request code 1. Any denied permission clears granted, and shouldAsk takes the
     * rationale answer of the last denied permission. No rationale opens the settings dialog; a
     * rationale with a denial offers a retry; all granted reloads without sync.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = true;
        boolean shouldAsk = true;
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger2.info(logTag, "Permission Granted: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    shouldAsk = PermissionManager.getInstance()
                                                  .shouldShowContactsRationale(((AppCompatActivity) getActivity()));
                }
            }

            if (!shouldAsk) {
                this.showPermissionDeniedDialog(getActivity());
            } else {
                if (!granted) {
                    // Explain why the permission is needed and offer to request it again.
                    this.showPermissionRationaleDialog(getActivity());
                } else {
                    requestContacts(searchQuery, false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        ((MainFragmentActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.tab_title_contacts));
        // Contacts are loaded only when a user name is stored. The progress bar shows only before
        // the adapter holds any items, so a reload over an existing list does not show it.
        if (AppSettings.getInstance().hasUserName()) {
            if (this.adapter.getItemCount() == 0) {
                this.showProgressBar();
            }
            onRefresh();
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            // Restores a remembered search the SearchView lost while paused, for example after
            // collapseSearch.
            if (!TextUtils.isEmpty(searchQuery) && searchView.isIconified()
                                                 && searchMenuItem != null) {
                searchMenuItem.expandActionView();
                searchView.setQuery(searchQuery, true);
            }
        }

        super.onResume();
    }

    /**
     * Called by the adapter, for example from the permission prompt row added by requestContacts;
     * the result arrives in onRequestPermissionsResult.
     */
    @Override // ContactsAdapter.PermissionListener method
    public void onPermissionRequested() {
        PermissionManager.getInstance().requestContactsPermissions(this);
    }

    /**
     * Runs on the main looper, so requestContacts and the searchQuery update happen on the UI
     * thread. A request is made only when the debounced text differs from searchQuery; clearing
     * the text to "" therefore switches back to the favorites view.
     */
    private class SearchHandler extends Handler {
        SearchHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                String query = (String) msg.obj;
                if (!TextUtils.equals(query, searchQuery)) {
                    requestContacts(query, true);
                    // Stored after the request starts; requestContacts takes the query as an
                    // argument, so the order does not change what is loaded.
                    searchQuery = query;
                }
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Created with the fragment, so it exists before any onQueryTextChange call.
     */
    private final Handler searchHandler = new SearchHandler();
}
