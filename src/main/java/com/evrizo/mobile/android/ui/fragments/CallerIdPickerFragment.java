/*
 * Dialog that lets the user pick the caller ID to present: one of the named IDs from a radio list,
 * or the anonymous one through a switch. onCreateView builds the toolbar, switch and list adapter.
 * Each onResume fetches IDs from CallerIdsManager, keeps the full list and gives the adapter only
 * the named entries. updateViewState, the switch listener and row clicks share the checked state
 * held in rowViews and selectedCallerId to decide whether Done is enabled. Done and back both
 * report to the target fragment through onActivityResult, and a failed fetch offers retry or
 * cancel.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.evrizo.mobile.android.CallerId;
import com.evrizo.mobile.android.CallerIdsManager;
import com.evrizo.mobile.android.CallerIdsManager.CallerIdType;
import com.evrizo.mobile.android.CallerIdsManager.CallerIdsCallback;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class CallerIdPickerFragment extends BaseDialogFragment {

    private Toolbar    toolbar;
    private ListView   listView;
    private View       anonymousOptionLayout;
    private CallerIdAdapter adapter;

    /**
     * Full list from the last successful fetch, anonymous entry included; the adapter holds only
     * the named ones.
     */
    private ArrayList<CallerId> callerIds = new ArrayList<>();

    /**
     * Maps each adapter position to the row view getView last bound there. Click handling and
     * getCheckedCallerId read radio state through it, walking keys from 0 upward.
     */
    private HashMap<Integer, View> rowViews = new HashMap<>();

    private SwitchCompat anonymousSwitch = null;
    private ProgressBar progressBar = null;

    private int lastIndex = -1;
    private int selectedIndex = -1;
    /**
     * Set by a row click or by preselecting a blocked entry; getView re-checks radio buttons from
     * it whenever rows are bound.
     */
    private CallerId selectedCallerId = null;

    /**
     * When an anonymous entry exists, the switch on means a named ID is used, so the list shows
     * and Done needs a checked row. Switch off means anonymous, and Done is always allowed.
     * Without an anonymous entry the switch row is hidden and only the list counts.
     */
    private void updateViewState() {
        if (hasAnonymousCallerId()) {
            anonymousOptionLayout.setVisibility(View.VISIBLE);
            if (anonymousSwitch.isChecked()) {
                listView.setVisibility(View.VISIBLE);

                if (getCheckedCallerId() != null)
                    setDoneEnabled(true);
                else
                    setDoneEnabled(false);
            } else {
                listView.setVisibility(View.GONE);
                setDoneEnabled(true);
            }

            // Runs after the visibility and Done updates above. If setChecked changes the switch,
            // its listener repeats them for the new state; for example, a blocked anonymous entry
            // turns the switch off, hiding the list and enabling Done.
            if (isAnonymousSelected()) {
                anonymousSwitch.setChecked(false);
            } else {
                anonymousSwitch.setChecked(true);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            anonymousOptionLayout.setVisibility(View.GONE);

            if (getCheckedCallerId() != null)
                setDoneEnabled(true);
            else
                setDoneEnabled(false);
        }
    }

    /**
     * Scans the whole list, so with several anonymous entries the last one is returned; null when
     * there are none.
     */
    private CallerId findAnonymousCallerId() {
        CallerId anonymousID = null;
        for (int i = 0; i < callerIds.size(); i++) {
            CallerId callerId = callerIds.get(i);
            if (callerId.getCallerType() == CallerIdType.ANONYMOUS) {
                anonymousID = callerId;
            }
        }

        return anonymousID;
    }

    private ArrayList<CallerId> getNamedCallerIds() {
        ArrayList<CallerId> tmp = new ArrayList<CallerId>();
        for (int i = 0; i < callerIds.size(); i++) {
            CallerId callerId = callerIds.get(i);
            if (callerId.getCallerType() != CallerIdType.ANONYMOUS) {
                tmp.add(callerId);
            }
        }

        return (tmp);
    }

    /**
     * Returns the tag of the first row, in position order, whose radio button is checked, or null
     * when none is.
     */
    private CallerId getCheckedCallerId() {
        for (int i = 0; i < rowViews.size(); i++) {
            View row = rowViews.get(i);
            CallerId cid = (CallerId) row.getTag();
            RadioButton rb = row.findViewById(R.id.radioButton);
            if (rb.isChecked()) {
                return cid;
            }
        }

        return null;
    }

    /**
     * Only the first anonymous entry is examined, and it counts as selected when it is blocked;
     * with no anonymous entry the result is false.
     */
    private boolean isAnonymousSelected() {
        boolean selected = false;
        for (int i = 0; i < callerIds.size(); i++) {
            CallerId one = callerIds.get(i);
            if (one.getCallerType() == CallerIdType.ANONYMOUS) {
                if (one.isBlocked()) {
                    selected = true;
                }
                break;
            }
        }

        return selected;
    }

    private boolean hasAnonymousCallerId() {
        if (callerIds == null || callerIds.size() == 0)
            return false;
        return (findAnonymousCallerId() != null);
    }

    /**
     * Runs on every resume and on Retry from the error dialog.
     */
    private void loadCallerIds() {

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        CallerIdsManager.getInstance().fetchCallerIds(new CallerIdsCallback() {
            @Override
            public void onSuccess(ArrayList<CallerId> mycallerIds) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                // Runs before callerIds is reassigned, so the adapter's own list is emptied.
                // callerIds then holds the whole fetched list, anonymous entry included, and the
                // adapter receives only the named IDs.
                adapter.clear();

                callerIds = mycallerIds;
                updateViewState();
                adapter.addAll(getNamedCallerIds());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                showLoadError(getActivity());
            }
        });
    }

    private void setupToolbar() {

        toolbar.setTitle(R.string.caller_id);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // With the switch off, the anonymous entry is returned. Otherwise, or with no
                // anonymous entry, the checked row's ID is returned, which is null if no row is
                // checked.
                CallerId resultCID = null;
                if (hasAnonymousCallerId()) {
                    if (!anonymousSwitch.isChecked()) {
                        resultCID = findAnonymousCallerId();
                    } else {
                        resultCID = getCheckedCallerId();
                    }
                } else {
                    resultCID = getCheckedCallerId();
                }


                // The choice goes to the target fragment under the "callerid" key with result code
                // 1, after the dialog is dismissed. Returning false leaves the item click
                // unconsumed.
                Intent returnIntent = new Intent();
                Bundle b = new Bundle();
                b.putParcelable("callerid", resultCID);
                returnIntent.putExtras(b);
                dismiss();

                if (getTargetFragment() != null)
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            1, returnIntent);

                return false;
            }
        });
        // Back navigation reports RESULT_CANCELED to the target and closes the picker.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getTargetFragment() != null)
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_CANCELED, new Intent());
                dismiss();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must pick Retry, which runs loadCallerIds again,
     * or Cancel, which reports RESULT_CANCELED and dismisses. With a null activity nothing is
     * shown and the picker stays open without data.
     */
    public void showLoadError(Activity activity) {

        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setCancelable(false);

            builder.setMessage(R.string.could_not_load_caller_ids);

            builder.setPositiveButton(R.string.button_retry,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadCallerIds();
                        }

                    });

            builder.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getTargetFragment() != null)
                                getTargetFragment().onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_CANCELED, new Intent());
                            dismiss();
                        }
                    });

            builder.show();
        }
    }

    /**
     * Alpha 255 when enabled and 128, about half, when disabled, so the icon looks dimmed. Does
     * nothing while the menu has no done item.
     */
    public void setDoneEnabled(boolean enabled) {
        Menu menu = toolbar.getMenu();
        if (menu != null) {
            MenuItem done = menu.findItem(R.id.rp_picker_done_item);
            if (done != null) {
                done.getIcon().setAlpha(enabled ? 255 : 128);
                done.setEnabled(enabled);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.caller_id_modify_layout, container,
                false);

        // Created only once, so a recreated view reuses the same adapter and its list.
        if (adapter == null)
            adapter = new CallerIdAdapter(dialogView.getContext(), android.R.layout.select_dialog_item, callerIds);

        toolbar = dialogView.findViewById(R.id.toolbar);
        progressBar = dialogView.findViewById(R.id.progress_bar);

        anonymousOptionLayout = dialogView.findViewById(R.id.anynoymous_option_layout);
        anonymousSwitch = anonymousOptionLayout.findViewById(R.id.mySwitch);

        // Done starts disabled and the switch row hidden until a fetch shows whether an anonymous
        // entry exists.
        setDoneEnabled(false);

        listView = dialogView.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        anonymousOptionLayout.setVisibility((View.GONE));

        setupToolbar();

        // Keeps the list and Done in step when the user flips the switch or updateViewState
        // changes it; it repeats the switched branch of updateViewState.
        anonymousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    listView.setVisibility(View.VISIBLE);

                    if (getCheckedCallerId() != null)
                        setDoneEnabled(true);
                    else
                        setDoneEnabled(false);

                } else {
                    listView.setVisibility(View.GONE);
                    setDoneEnabled(true);
                }
            }
        });

        updateViewState();

        return dialogView;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadCallerIds();
    }

    @Override
    public void onStart() {
        super.onStart();
        // No dialog exists when the fragment is shown embedded, so there is no window to animate.
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    /**
     * Backed by the list passed in, which getItem reads directly.
     */
    class CallerIdAdapter extends ArrayAdapter<CallerId> {
        private ArrayList<CallerId> items;

        public CallerIdAdapter(Context context, int textViewResourceId,
                            ArrayList<CallerId> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        @SuppressWarnings("checkstyle:RedundantModifier")
        public View getView(int position, View convertView, ViewGroup parent) {
            final EvrizoApplication application = EvrizoApplication.getInstance();
            View v = convertView;

            final CallerId cid = getItem(position);
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.callerid_row, parent, false);
            }

            TextView number = v.findViewById(R.id.number);
            TextView type = v.findViewById(R.id.type);
            number.setText(cid.getNumber());
            type.setText(CallerIdsManager.getInstance().getDisplayName(cid, application));
            v.setTag(cid);
            // Recorded so the click handler and getCheckedCallerId can reach the radio buttons of
            // bound rows by position.
            rowViews.put(position, v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CallerId clickedId = (CallerId) view.getTag();
                    selectedCallerId = clickedId;

                    final RadioButton rb = view.findViewById(R.id.radioButton);
                    rb.setChecked(true);

                    // Unchecks every other recorded row whose tag is not the same caller ID, which
                    // keeps a single selection across rows.
                    for (int i = 0; i < rowViews.size(); i++) {
                        View child = rowViews.get(i);
                        CallerId cid = (CallerId) child.getTag();
                        if (!clickedId.sameAs(cid)) {
                            RadioButton rb1 = child.findViewById(R.id.radioButton);
                            rb1.setChecked(false);
                        }
                    }

                    setDoneEnabled(true);
                }
            });

            // Anonymous entries are hidden here because the switch stands for them.
            if (cid.getCallerType() == CallerIdType.ANONYMOUS)
                v.setVisibility(View.GONE);

            // A blocked entry is preselected by a simulated click, which also enables Done. This
            // happens only while no row has been chosen.
            if (cid.isBlocked() && selectedCallerId == null) {
                v.callOnClick();
            }

            // Re-syncs a recycled row's radio button with selectedCallerId, so a view bound at a
            // new position does not keep an old check.
            RadioButton rb = v.findViewById(R.id.radioButton);
            rb.setChecked(selectedCallerId != null && selectedCallerId.sameAs(cid));

            return v;
        }

        @Override
        public CallerId getItem(int position) {
            return items.get(position);
        }

    }
}
