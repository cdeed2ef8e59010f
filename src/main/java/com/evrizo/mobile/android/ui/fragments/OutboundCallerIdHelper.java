/*
 * Drives an outbound caller ID row. The row is hidden or shown according to the
 * FeatureOutboundCallerId setting, shows the selected caller ID fetched from CallerIdsManager, and
 * opens a CallerIdPickerFragment when tapped. bindViews must run before updateVisibility or
 * loadCallerId, since both dereference the host fragment. The text has two modes. Normal mode uses
 * the last fetched ID or the manager's cached one. Warning mode is used when offline or when a
 * fetch fails, and adds a warning icon. setCallerIdFromIntent applies a chosen ID through the
 * manager and reloads on success.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.CallerId;
import com.evrizo.mobile.android.CallerIdsManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;

import java.util.ArrayList;

public class OutboundCallerIdHelper {
    private View container = null;
    private View callerIdView = null;
    /**
     * Set from the first result of a successful fetch. An empty or null result keeps the previous
     * value.
     */
    private CallerId selectedCallerId = null;
    private ProgressBar progressBar =null;
    private Fragment fragment = null;
    public void updateVisibility() {
        if(!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureOutboundCallerId, false)) {
            if(container!=null)
                container.setVisibility(View.GONE);
        }
        else {

            if(container!=null)
                container.setVisibility(View.VISIBLE);
            // When the fragment has no activity, this takes the else branch and shows the normal,
            // enabled text.
            if(fragment.getActivity()!=null && !DateFormatter.isOnline(fragment.getActivity())){
                updateCallerIdText(true);
                setCallerIdEnabled(false);
            }

            else{
                updateCallerIdText(false);
                setCallerIdEnabled(true);

            }
        }
    }

    public void setCallerIdFromIntent(Intent b){
        CallerId cid=b.getParcelableExtra("callerid");
        // Reads the "callerid" parcelable and gives the manager its priority and caller type. A
        // success triggers loadCallerId to show the new selection, and an error shows a toast.
        CallerIdsManager.getInstance().setCallerIdType(cid.getPriority(), cid.getCallerType(), new CallerIdsManager.CallerIdsCallback() {
            @Override
            public void onSuccess(ArrayList<CallerId> callerIds) {
                loadCallerId();
            }

            @Override
            public void onError(int code, String message) {
                EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_set_caller_id, Toast.LENGTH_SHORT);
            }
        });

    }
    public void bindViews(Fragment frag, View container) {
        this.container = container;
        this.fragment = frag;
        callerIdView = container.findViewById(R.id.callerid_view);
        progressBar = callerIdView.findViewById(R.id.callerid_progress_bar);
        callerIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallerIdPickerFragment newFragment = new CallerIdPickerFragment();
                newFragment.show(fragment.getParentFragmentManager().beginTransaction(), "outboundCallerIdFragment");
                // The picker reports to the host fragment with request code 1001, not to this
                // helper.
                newFragment.setTargetFragment(fragment, 1001);
            }
        });
    }

    public void loadCallerId() {
        if(!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureOutboundCallerId, false))
            return;
        // Does nothing while the fragment has no activity.
        if(fragment.getActivity() != null) {
            if(DateFormatter.isOnline(fragment.getActivity())) {
                setCallerIdEnabled(true);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                CallerIdsManager.getInstance().fetchSelectedCallerId(new CallerIdsManager.CallerIdsCallback() {
                    @Override
                    public void onSuccess(ArrayList<CallerId> callerIds) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (callerIds != null && callerIds.size() > 0) {
                            selectedCallerId = callerIds.get(0);
                        }
                        updateCallerIdText(false);
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);

                        }
                        // A failed fetch shows the warning text but leaves the row clickable,
                        // unlike the offline case below.
                        updateCallerIdText(true);
                    }
                });
            }
            else{
                updateCallerIdText(true);
                setCallerIdEnabled(false);
            }
        }

    }
    public void updateCallerIdText(boolean disabled) {
        if(disabled) {
            if (callerIdView != null) {
                // Warning mode falls back to the manager's cached selection. If there is none, it
                // shows a could-not-load message.
                CallerId selected = CallerIdsManager.getInstance().getSelectedCallerId();
                TextView textView = callerIdView.findViewById(R.id.caller_id_text);
                if(selected!=null) {
                    textView.setText(CallerIdsManager.getInstance().getFormattedCallerId(selected, fragment.getActivity()));
                }
                else textView.setText(R.string.could_not_load_caller_ids);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_s_content_warning, 0, 0, 0);
                textView.setCompoundDrawablePadding(10);
            }
        }
        else {
            if (callerIdView != null) {
                TextView textView = callerIdView.findViewById(R.id.caller_id_text);
                // Prefers the ID from this helper's last fetch over the manager's cached one.
                textView.setText(CallerIdsManager.getInstance().getFormattedCallerId(selectedCallerId==null?CallerIdsManager.getInstance().getSelectedCallerId():selectedCallerId, fragment.getActivity()));
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }
    public void setCallerIdEnabled(boolean enabled){
        if(callerIdView!=null) {
            TextView textView = callerIdView.findViewById(R.id.caller_id_text);
            if(enabled){
                textView.setAlpha(1);
                callerIdView.setClickable(true);
            }
            else {
                // Half alpha plus no clicks marks the row as disabled while offline.
                textView.setAlpha(0.5f);
                callerIdView.setClickable(false);
            }
        }
    }


}
