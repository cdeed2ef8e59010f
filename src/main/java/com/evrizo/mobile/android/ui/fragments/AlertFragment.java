/*
 * Shows alerts broadcast by EvrizoAlertsManager inside an AlertContainer that serves as the
 * fragment's whole view. A receiver registered in onResume and unregistered in onPause turns each
 * broadcast into a UI-thread call. An "Alert" extra becomes a header view through showAlert, and a
 * "remove" extra removes an alert from the container. showAlert picks a header layout and hideable
 * flag by alert type and routes action taps back to the manager by alert key. It also tags the
 * header with that key, so a second alert with the same key only updates the shown text.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoAlertsManager.Alert;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ui.AlertContainer;

/**
 * Fragment whose view is an AlertContainer. It shows alerts that EvrizoAlertsManager broadcasts
 * while the fragment is resumed.
 */
public class AlertFragment extends BaseFragment
{
    /**
     * Only intents whose action matches alertsAction, ignoring case, are handled. An "Alert" extra
     * takes priority over "remove", and intents with neither are ignored. The work is posted to
     * the UI thread because it changes the container's views.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equalsIgnoreCase(EvrizoAlertsManager.alertsAction))
            {
                if(intent.hasExtra("Alert"))
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bundle extras = intent.getExtras();
                            showAlert(extras.getParcelable("Alert"));
                        }
                    });
                }
                else if(intent.hasExtra("remove"))
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // No key is passed, so which alert goes is decided by
                            // AlertContainer.removeAlert().
                            alertContainer.removeAlert();
                        }
                    });
                }
            }
        }
    };

    /**
     * Created in onCreateView and returned as the fragment's view; every add, remove and hideable
     * change goes through it.
     */
    AlertContainer alertContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.alertContainer = new AlertContainer(getActivity());
        return this.alertContainer;
    }

    /**
     * Builds or updates the header for one alert. Confirmation, error and warning alerts make the
     * container hideable, while info and both action types make it not hideable; this is applied
     * even when the alert turns out to be a duplicate. When the key is already shown, the new
     * header is discarded after its text is copied, so the listeners wired to it in the switch are
     * dropped too.
     */
    private void showAlert(final Alert alert)
    {
        View header = null;
        switch (alert.type)
        {
            case TYPE_CONFIRMATION:
                header = inflateHeader(getActivity().getLayoutInflater(), R.layout.alert_confirmation_header);
                // -1 means no image. Any other value is passed straight to setImageResource, so it
                // must be a drawable resource id.
                if (alert.requestCode != -1)
                {
                    ((ImageView) header.findViewById(R.id.warning_image)).setImageResource(alert.requestCode);
                }
                this.alertContainer.setHideable(true);
                break;

            case TYPE_ERROR:
                header = inflateHeader(getActivity().getLayoutInflater(), R.layout.alert_error_header);
                if (alert.requestCode != -1)
                {
                    ((ImageView) header.findViewById(R.id.warning_image)).setImageResource(alert.requestCode);
                }
                this.alertContainer.setHideable(true);
                break;

            case TYPE_INFO:
                header = inflateHeader(getActivity().getLayoutInflater(), R.layout.alert_info_header);
                if (alert.requestCode != -1)
                {
                    ((ImageView) header.findViewById(R.id.warning_image)).setImageResource(alert.requestCode);
                }
                this.alertContainer.setHideable(false);
                break;

            case TYPE_WARNING:
                header = inflateHeader(getActivity().getLayoutInflater(), R.layout.alert_warning_header);
                if (alert.requestCode != -1)
                {
                    ((ImageView) header.findViewById(R.id.warning_image)).setImageResource(alert.requestCode);
                }
                this.alertContainer.setHideable(true);
                break;

            case TYPE_INFO_ACTION:
                header = inflateHeader(getActivity().getLayoutInflater(), R.layout.alert_info_action_header);
                if (alert.requestCode != -1)
                {
                    ((ImageView) header.findViewById(R.id.warning_image)).setImageResource(alert.requestCode);
                }
                this.alertContainer.setHideable(false);
                if (!TextUtils.isEmpty(alert.actionLabel))
                {
                    Button button = header.findViewById(R.id.action_button);
                    button.setText(alert.actionLabel);
                    // Every touch is consumed by returning true, but the action is dispatched only
                    // on ACTION_UP, so one tap sends one action with no extras.
                    button.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent anEvent)
                        {
                            if (anEvent.getAction() == MotionEvent.ACTION_UP)
                            {
                                EvrizoAlertsManager.getInstance().dispatchAction(alert.key, null);
                            }
                            return true;
                        }
                    });
                }
                else
                {
                    // With no action label the whole button row is hidden rather than showing an
                    // empty button.
                    header.findViewById(R.id.action_button_layout).setVisibility(View.GONE);
                }
                break;

            case TYPE_INFO_DUBBLE_ACTION:
                header = inflateHeader(getActivity().getLayoutInflater(), R.layout.alert_info_double_action_header);
                if (alert.requestCode != -1)
                {
                    ((ImageView) header.findViewById(R.id.warning_image)).setImageResource(alert.requestCode);
                }
                this.alertContainer.setHideable(false);
                // In the double-action layout the message doubles as the first button's label and
                // the action label is the second's. Each row dispatches the alert key with a
                // bundle whose "actionButton" is 1 or 2, so the handler of dispatchAction can tell
                // the two buttons apart.
                if (!TextUtils.isEmpty(alert.message))
                {
                    View action1Layout = header.findViewById(R.id.action1_layout);
                    Button button1 = action1Layout.findViewById(R.id.action1_button);
                    button1.setText(alert.message);
                    action1Layout.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View view, MotionEvent anEvent)
                        {
                            if (anEvent.getAction() == MotionEvent.ACTION_UP)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putInt("actionButton", 1);
                                EvrizoAlertsManager.getInstance().dispatchAction(alert.key, bundle);
                            }
                            return true;
                        }
                    });
                }
                if (!TextUtils.isEmpty(alert.actionLabel))
                {
                    View action2Layout = header.findViewById(R.id.action2_layout);
                    Button button2 = action2Layout.findViewById(R.id.action2_button);
                    button2.setText(alert.actionLabel);
                    action2Layout.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View view, MotionEvent anEvent)
                        {
                            if (anEvent.getAction() == MotionEvent.ACTION_UP)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putInt("actionButton", 2);
                                EvrizoAlertsManager.getInstance().dispatchAction(alert.key, bundle);
                            }
                            return true;
                        }
                    });
                }
                break;
        }

        // Replace server warning texts with localized messages
        if (alert.message.contains("701 BCS"))
            alert.message = getString(R.string.http_warning_701);
        else if (alert.message.contains("702 BCS"))
            alert.message = getString(R.string.http_warning_702);

        // The message replacement above runs after the double-action first button took its label
        // from the message, so that button keeps the server text while the header text gets the
        // localized one. Tagging with the key lets findViewWithTag find this header later.
        header.setTag(alert.key);

        // An alert with this key is already shown: only update its text
        if (this.alertContainer.findViewWithTag(alert.key) != null)
        {
            // Only the text of the shown header changes; its type, image, buttons and cross icon
            // stay as first built, and the new header is never added.
            TextView view = this.alertContainer.findViewWithTag(alert.key).findViewById(R.id.error_header_text);
            if(view!=null)view.setText(alert.message);
            return;
        }
        else
        {
            TextView view = header.findViewById(R.id.error_header_text);
            if(view!=null)
            {
                view.setText(alert.message);

                // For the WARNING_702 alert, a tap on the text opens a browser at the saved server
                // address followed by "/forgot-pwd". With no saved address the setting defaults to
                // "", giving just "/forgot-pwd".
                if (alert.key.equals(EvrizoAlertsManager.WarningCode.WARNING_702.name()))
                    header.findViewById(R.id.error_header_text).setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                            {
                                String uri = AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, "") + "/forgot-pwd";
                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(browser);
                            }
                            return true;
                        }
                    });
            }
        }

        // Cancelable alerts show the cross icon, and its tap asks the manager to remove the alert
        // by key instead of removing the view here. Non-cancelable alerts hide the icon.
        if (alert.cancelable)
        {
            header.findViewById(R.id.cross_icon).setVisibility(View.VISIBLE);
            header.findViewById(R.id.cross_icon).setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent anEvent)
                {
                    if (anEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        EvrizoAlertsManager.getInstance().removeAlert(alert.key);
                    }
                    return true;
                }
            });
        }
        else
        {
            header.findViewById(R.id.cross_icon).setVisibility(View.GONE);
        }
        // Reached only when no view with this key is in the container, so showAlert never adds a
        // second header for a key already present.
        this.alertContainer.addAlert(header);
    }

    @Override
    public void onPause()
    {
        // unregisterReceiver throws if the receiver is not registered. Any exception is swallowed,
        // so onPause still reaches super.onPause().
        try
        {
            getActivity().unregisterReceiver(this.alertReceiver);
        }
        catch (Exception anException)
        {

        }
        super.onPause();
    }

    @Override
    public void onResume()
    {

        // From Android 13, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            getActivity().registerReceiver(this.alertReceiver, new IntentFilter(EvrizoAlertsManager.alertsAction), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getActivity().registerReceiver(this.alertReceiver, new IntentFilter(EvrizoAlertsManager.alertsAction));
        }
        // Called after registration, so any broadcast the manager sends in response reaches this
        // receiver.
        EvrizoAlertsManager.getInstance().dismissCurrent();
        super.onResume();
    }

    private View inflateHeader(LayoutInflater anInflater, int aLayout)
    {
        // With a null root, the layout root's layout_* attributes are not turned into
        // LayoutParams; the view gets whatever params it receives when it is added to a parent.
        return anInflater.inflate(aLayout, null);
    }

}
