/*
 * Shows the user's activities that have a call diversion number in a swipe-to-refresh list, and
 * lets the user add, edit or delete those diversions. Each load or save goes through
 * DiversionRepository on an IO thread, with results handled on the main thread. Each successful
 * result passes through showDiversions, which writes the phone numbers into the activities' status
 * text and rebuilds DiversionAdapter. The adapter keeps only activities with a status text. Add
 * and edit open AddEditDiversionFragment with this fragment as target, and its result comes back
 * to onActivityResult, which either adds a mapping or asks to confirm a delete.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.databinding.FragmentDiversionBinding;
import app.databinding.ItemDiversionBinding;

import repository.DiversionRepository;

import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.rx.services.activitydiversionmapping.model.DiversionMapping;
import com.evrizo.mobile.android.rx.services.activitydiversionmapping.model.DiversionMappings;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class DiversionFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Passed to setTargetFragment for every dialog opened here; onActivityResult branches on
     * resultCode only, not on this value.
     */
    final int requestCode = 1001;
    /**
     * Assigned in onCreateView; DiversionAdapter's constructor also writes to its empty view and
     * add button, so the binding must exist before any adapter is built.
     */
    private FragmentDiversionBinding binding;
    private DiversionAdapter adapter;

    public DiversionFragment() {
    }

    /**
     * Asks the user to confirm, then fetches the current mappings, drops the one for this activity
     * and saves the rest through saveDiversions, which redraws the list from the saved result.
     */
    private void confirmDelete(final UserActivity activity) {
        if (getActivity() == null || activity == null) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getString(R.string.delete_confirmation));
        dialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setLoading(true);
                // The mappings are fetched again, not taken from the adapter, so the save writes
                // back the whole current list minus a single entry.
                DiversionRepository.getInstance(EvrizoApplication.getInstance()).getMappings(true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<DiversionMappings>() {
                            @Override
                            public void onError(Throwable t) {
                                setLoading(false);
                            }

                            @Override
                            public void onNext(DiversionMappings mappings) {
                                if (!mappings.diversionMappingList.isEmpty()) {
                                    for (DiversionMapping mapping : mappings.diversionMappingList) {
                                        // Only the first mapping whose activityId matches is
                                        // removed; the break stops the for-each right after the
                                        // removal, so the loop never steps on over the changed
                                        // list.
                                        if (TextUtils.equals(mapping.activityId, activity.getId())) {
                                            mappings.diversionMappingList.remove(mapping);
                                            break;
                                        }
                                    }
                                }
                                // Saving happens even when nothing matched, in which case the
                                // unchanged list is written back.
                                saveDiversions(mappings);
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }

        });
        // The long-press delete path turns progress on before this dialog opens, so cancelling has
        // to turn it off again.
        dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setLoading(false);
            }
        });
        dialog.show();
    }

    /**
     * Fetches all mappings and redraws the list; each outcome stops both the pull-to-refresh
     * spinner and the activity's progress indicator.
     */
    private void loadDiversions() {
        DiversionRepository.getInstance(EvrizoApplication.getInstance()).getMappings(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DiversionMappings>() {
                    @Override
                    public void onError(Throwable t) {
                        binding.swipeRefreshLayout.setRefreshing(false);
                        setLoading(false);
                    }

                    @Override
                    public void onNext(DiversionMappings mappings) {
                        binding.swipeRefreshLayout.setRefreshing(false);
                        showDiversions(mappings.diversionMappingList);
                        if (getActivity() != null) {
                            // The options menu is rebuilt because the set of diverted activities
                            // may have changed.
                            getActivity().invalidateOptionsMenu();
                        }
                        setLoading(false);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }


                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Persists the given mapping list and shows whatever list the repository returns, the same way
     * loadDiversions does.
     */
    private void saveDiversions(DiversionMappings data) {
        DiversionRepository.getInstance(EvrizoApplication.getInstance()).saveMappings(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DiversionMappings>() {
                    @Override
                    public void onError(Throwable t) {

                        setLoading(false);
                    }

                    @Override
                    public void onNext(DiversionMappings mappings) {
                        binding.swipeRefreshLayout.setRefreshing(false);
                        showDiversions(mappings.diversionMappingList);
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                        setLoading(false);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }


                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Requires the host to be a MainFragmentActivity; a detached fragment simply does nothing.
     */
    private void setLoading(boolean loading) {
        if (getActivity() != null) {
            ((MainFragmentActivity) getActivity()).showProgress(loading);
        }
    }

    /**
     * Rebuilds each activity's status text from the mappings and recreates the adapter, so the
     * list shows only activities that ended up with a number.
     */
    private void showDiversions(List<DiversionMapping> diversionMappingList) {
        // Clearing first means an activity whose mapping was deleted loses its old number instead
        // of keeping it.
        for (UserActivity activity : UserConfigManager.getInstance().getActivityList()) {
            activity.setStatusText(null);
        }
        for (DiversionMapping mapping : diversionMappingList) {
            try {
                // A mapping whose activityId is unknown is logged and skipped; the remaining
                // mappings are still applied.
                UserConfigManager.getInstance().getActivity(mapping.activityId).setStatusText(mapping.phoneNumber);
            } catch (IllegalActivityIdException e) {
                e.printStackTrace();
            }
        }
        // A new adapter is needed because its constructor is where activities without a number are
        // filtered out and the add button state is computed.
        this.adapter = new DiversionAdapter(UserConfigManager.getInstance().getActivityList());
        binding.recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Sends one new mapping to the repository; on success the full list is reloaded, and on
     * failure a toast is shown if the fragment still has a context.
     */
    private void addDiversion(DiversionMapping mapping) {
        DiversionRepository.getInstance(EvrizoApplication.getInstance()).addMapping(mapping)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DiversionMapping>() {
                    @Override
                    public void onError(Throwable t) {
                        setLoading(false);
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.fail_to_create_diversion, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(DiversionMapping data) {
                        // The reload result arrives later on the main thread, after this callback
                        // returns, so loadDiversions' setLoading(false) still runs after the
                        // setLoading(true) below.
                        loadDiversions();
                        setLoading(true);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }


                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Receives the result of AddEditDiversionFragment; the edited activity travels back in the
     * "activity" extra.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("activity")) {
                UserActivity activity = extras.getParcelable("activity");
                // Result code 1002 asks for the diversion to be deleted
                if (resultCode != 1002) {
                    if (activity != null) {
                        // The activity's status text becomes the diversion phone number of the new
                        // mapping.
                        addDiversion(new DiversionMapping(activity.getId(), activity.getStatusText()));
                    }
                } else {
                    // A null activity is passed through here; confirmDelete returns at once in
                    // that case.
                    confirmDelete(activity);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is inflated before the adapter is built because the adapter constructor
        // touches the empty view and add button.
        binding = FragmentDiversionBinding.inflate(inflater, container, false);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // This first adapter uses whatever status texts the activities already carry; onResume
        // then loads fresh mappings.
        this.adapter = new DiversionAdapter(UserConfigManager.getInstance().getActivityList());
        binding.recyclerView.setAdapter(this.adapter);
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        binding.swipeRefreshLayout.setOnRefreshListener(this);
        binding.swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        binding.addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opened without arguments, the dialog has no activity to edit, which
                // distinguishes add from edit.
                AddEditDiversionFragment f = new AddEditDiversionFragment();
                f.show(getParentFragmentManager().beginTransaction(), "addEditFragment");
                f.setTargetFragment(DiversionFragment.this, requestCode);
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        setLoading(true);
        loadDiversions();
    }

    @Override
    public void onRefresh() {
        loadDiversions();
    }

    /**
     * Lists the activities that have a diversion number, and on construction also updates the
     * empty view, options menu and add button of the enclosing fragment.
     */
    public class DiversionAdapter extends RecyclerView.Adapter<DiversionAdapter.DiversionViewHolder> {

        private final ArrayList<UserActivity> activities;

        /**
         * Opens the edit dialog on a tap and an edit/delete popup on a long press; both read the
         * bound activity from the item view's tag set in onBindViewHolder.
         */
        public class DiversionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            ItemDiversionBinding binding;

            public DiversionViewHolder(ItemDiversionBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                this.binding.getRoot().setOnClickListener(this);
                this.binding.getRoot().setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                AddEditDiversionFragment f = new AddEditDiversionFragment();
                Bundle b = new Bundle();
                // The dialog receives the activity under the same "activity" key that
                // onActivityResult later reads.
                b.putParcelable("activity", (UserActivity) itemView.getTag());
                f.setArguments(b);
                f.show(getParentFragmentManager().beginTransaction(), "addEditFragment");
                f.setTargetFragment(DiversionFragment.this, requestCode);
            }

            @Override
            public boolean onLongClick(View view) {
                // The popup is anchored to the name text of the long-pressed row.
                PopupMenu popup = new PopupMenu(getActivity(), binding.nameText);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.item_edit) {
                            AddEditDiversionFragment f = new AddEditDiversionFragment();
                            Bundle b = new Bundle();
                            b.putParcelable("activity", (UserActivity) itemView.getTag());
                            f.setArguments(b);
                            f.show(getParentFragmentManager().beginTransaction(), "addEditFragment");
                            f.setTargetFragment(DiversionFragment.this, requestCode);
                            return true;
                        }
                        if (menuItem.getItemId() == R.id.item_delete) {
                            UserActivity activity = (UserActivity) itemView.getTag();
                            // Progress is turned on before the confirm dialog; the cancel button
                            // or the delete request's result turns it off.
                            setLoading(true);
                            confirmDelete(activity);
                            return true;
                        }
                        return false;

                    }
                });
                popup.inflate(R.menu.presence_shortcut_menu);
                popup.show();
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    public void onDismiss(PopupMenu menu) {
                    }
                });
                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;
            }
        }

        /**
         * Removes activities without a status text from the given list itself, not a copy, and
         * enables the add button only if at least one was removed.
         */
        public DiversionAdapter(ArrayList<UserActivity> items) {
            boolean removedSomething = false;
            ArrayList<UserActivity> withoutNumber = new ArrayList<>();
            UserActivity item;
            // Activities without a diversion number are taken out of the given list
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (!item.hasStatusText()) {
                    withoutNumber.add(item);
                }
            }
            // Removal happens in a second pass so the list is not changed while it is being
            // indexed by the first loop.
            for (int i = 0; i < withoutNumber.size(); i++) {
                items.remove(withoutNumber.get(i));
            }
            if (withoutNumber.size() != 0) {
                removedSomething = true;
            }
            this.activities = items;
            if (this.activities.size() == 0) {
                binding.emptyView.setVisibility(View.VISIBLE);
            } else {
                binding.emptyView.setVisibility(View.INVISIBLE);
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            // With three activities of which two have numbers, one is removed, so the button is
            // enabled if editing is allowed; with all three numbered nothing is removed and the
            // button is disabled and drawn at half alpha (128 of 255).
            boolean enabled = DateFormatter.isEditingAllowed(getActivity()) && removedSomething;
            binding.addButton.setEnabled(enabled);
            binding.addButton.setImageAlpha(enabled ? 255 : 128);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return this.activities == null ? 0 : this.activities.size();
        }

        @Override
        public void onBindViewHolder(DiversionViewHolder viewHolder, int position) {
            // Green presence icon for an active activity, red otherwise.
            UserActivity activity = this.activities.get(position);
            viewHolder.binding.nameText.setText(activity.getName());
            if (activity.isActive()) {
                viewHolder.binding.presenceIcon.setImageResource(R.drawable.ic_presence_green);
            } else if (!activity.isActive()) {
                viewHolder.binding.presenceIcon.setImageResource(R.drawable.ic_presence_red);
            }
            if (activity.hasStatusText()) {
                viewHolder.binding.statusText.setText(activity.getStatusText());
                viewHolder.binding.statusText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row height the same whether or not a number
                // is shown.
                viewHolder.binding.statusText.setVisibility(View.INVISIBLE);
            }
            // The tag is what both click handlers cast back to UserActivity, so it must be set on
            // every bind.
            viewHolder.itemView.setTag(activity);
        }

        @Override
        public DiversionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from the activity's inflater for a DiversionViewHolder.
            ItemDiversionBinding binding = ItemDiversionBinding.inflate(LayoutInflater.from(getActivity()));
            return new DiversionViewHolder(binding);
        }
    }
}
