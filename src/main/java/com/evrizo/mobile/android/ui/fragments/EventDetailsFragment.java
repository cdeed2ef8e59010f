/*
 * Shows one event through data binding and lets the event's organiser edit or delete it from the
 * options menu. The event arrives in onCreateView as the parcelable "eventViewObj" argument, and
 * onPrepareOptionsMenu shows edit and delete only when the organiser id equals the current user
 * address. Edit opens EventEditDialogFragment with request code 1000; a result of 1002 carries the
 * changed event back and its next occurrence is rebound. Delete asks for confirmation, runs the
 * API call on the io scheduler and, on completion, pops the host's back stack; the subscription is
 * kept in deleteDisposable so onDestroy can dispose it.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import bindings.EventDetailsBinding;
import app.event.viewmodel.EventActionsViewModel;
import app.events.EventUtils;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ParcelableUtils;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.adapter.EventView;

import io.reactivex.schedulers.Schedulers;
import api.ApiClient;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import logging.Logger2;

public class EventDetailsFragment extends Fragment {

    /**
     * Created in onCreateView; it gets a view model and an event only when the argument held one.
     */
    private EventDetailsBinding binding;

    /**
     * Stays null when "eventViewObj" is missing, which hides the edit and delete items; replaced
     * in onActivityResult after a successful edit.
     */
    private EventView eventView;

    /**
     * Scoped to this fragment by ViewModelProvider(this) and given the activity as context before
     * any binding.
     */
    private EventActionsViewModel viewModel;

    /**
     * Set in onSubscribe of the delete call and disposed in onDestroy.
     */
    private Disposable deleteDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
        // so edit and delete never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Disposing stops the delete observer from dismissing its dialog or popping the back stack
        // after the fragment is gone; nulling avoids a second dispose.
        if (deleteDisposable != null) {
            deleteDisposable.dispose();
            deleteDisposable = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.event_details_fragment, container, false);
        viewModel = new ViewModelProvider(this).get(EventActionsViewModel.class);
        viewModel.setContext(getActivity());

        if ( getArguments() != null && getArguments().containsKey("eventViewObj")) {
            eventView = getArguments().getParcelable("eventViewObj");
        }

        if (eventView != null) {
            binding.setViewModel(viewModel);
            Logger2.log("EventDetailsFragment : ",eventView.getTitle());
            binding.setEventView(eventView);
            binding.executePendingBindings();
        }
        return binding.getRoot();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the organiser may edit or delete; with no event both items stay hidden.
        boolean isOrganiser = (eventView != null) ? AppSettings.getInstance().getUserAddress().equals(eventView.getOrganiserId()) : false;
        menu.findItem(R.id.edit).setVisible(isOrganiser);
        menu.findItem(R.id.delete).setVisible(isOrganiser);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.edit) {
            EventEditDialogFragment eventDialogFragment = new EventEditDialogFragment();
            Bundle bundle = new Bundle();
            // the dialog works on a copy of the event
            Event event = (Event) ParcelableUtils.cloneParcelable(eventView.getEvent());

            // Tells the edit dialog whether the event's start date falls in the view model's join
            // window.
            bundle.putBoolean("isOnGoingMeet", viewModel.isWithinJoinWindow(eventView.getStartDate()));
            bundle.putParcelable("event_object", event);
            eventDialogFragment.setArguments(bundle);
            eventDialogFragment.show(getActivity().getSupportFragmentManager(), "edit_event");
            // Request code 1000 is the one onActivityResult accepts.
            eventDialogFragment.setTargetFragment(this, 1000);
            return true;
        } else if (item.getItemId() == R.id.delete) {
            showDeleteConfirmation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showDeleteConfirmation() {
        String titleText = getString(R.string.delete_confirmation);
        // Recurring events get the "delete all" text with a question mark instead of the plain
        // confirmation, since the call removes the event by id.
        if (eventView.getRecurringType() != RecurringType.NONE) {
            titleText = getString(R.string.schedule_item_menu_delete_all).concat("?");
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
        alertDialogBuilder.setMessage(titleText);
        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The dialog is dismissed before the delete starts, so only the progress dialog
                // shows while the call runs.
                deleteEvent();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    private void deleteEvent() {
        // The host must be a MainFragmentActivity because success pops its back stack; for any
        // other host, or none, no dialog is shown and no call is made.
        final MainFragmentActivity host = (getActivity() != null && getActivity() instanceof MainFragmentActivity) ? ((MainFragmentActivity) getActivity()) : null;
        if (host != null) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The request runs on the io scheduler and its callbacks on the main thread, which the
            // dialog and back stack calls need.
            ApiClient.getInstance(EvrizoApplication.getInstance()).deleteEvent(eventView.getEventId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            // On failure the screen stays open and an error alert is shown.
                            EvrizoAlertsManager.getInstance().showErrorAlert("conf", getString(R.string.could_not_delete), true);
                        }

                        @Override
                        public void onComplete() {
                            progressDialog.dismiss();
                            // Leaves the details screen only once the server call has completed.
                            host.popBackStackWithAnimation();
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            deleteDisposable = disposable;
                        }

                        @Override
                        public void onNext(Object value) {
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match: 1000 is this fragment's edit request and 1002 is the result it
        // handles.
        if (resultCode == 1002 && requestCode == 1000) {
            if (data != null) {
                Event event = data.getParcelableExtra("event_object");
                // The edited event is turned into the view of its next occurrence; if that is null
                // the shown event is kept as it was.
                EventView updatedVal = EventUtils.getNextOccurrence(event);
                if ( updatedVal != null) {
                    this.eventView = updatedVal;
                    binding.setEventView(eventView);
                    binding.executePendingBindings();
                    // Makes every binding expression run again, not only those tied to the changed
                    // variable.
                    binding.invalidateAll();
                }
            }
        }
    }
}
