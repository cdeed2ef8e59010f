/*
 * Keeps one app-wide helper that builds and shows the two-choice dial-in menu for a conference or
 * an event, and starts event conferences over the REST client. Both kinds of menu share the single
 * dialog field, so while either is showing, new show requests are dropped. Item clicks go to
 * ConferenceOptionListener or EventOptionListener. Their OK buttons call the show methods again to
 * bring the menu back.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import api.ApiClient;

import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.adapter.EventView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * <pre>
 *     One class saves every dialog related to conference
 * </pre>
 */
public class ConferenceDialogHelper {
    //One dialog
    private static ConferenceDialogHelper instance;
    /**
     * Last dialog this helper showed; it is cleared when its window detaches or when a new one
     * fails to show, so the check in the show methods blocks only while a dialog is on screen.
     */
    private AlertDialog dialog = null;

    /**
     * Singleton Design Pattern
     */
    private ConferenceDialogHelper() {
        //Hide constructor
    }

    /**
     * Lazily creates the shared instance on first call; later calls return the same object, so
     * every caller shares one dialog field.
     */
    public static ConferenceDialogHelper getInstance() {
        if (instance == null) {
            instance = new ConferenceDialogHelper();
        }
        return (instance);
    }

    /**
     * Asks the API client to create a conference for the event, doing the network work on the io
     * scheduler and handling results on the main thread. A result shows the callback_in_progress
     * toast for a long duration, an error shows could_not_create briefly, and completion does
     * nothing.
     */
    final void startConference(String eventId) {
        final ApiClient apiClient = ApiClient.getInstance(EvrizoApplication.getInstance());
        apiClient.createConference(eventId, null, null,  false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onError(Throwable throwable) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_create,
                                Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Object conferenceResponse) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.callback_in_progress,
                                Toast.LENGTH_LONG);
                    }
                });
    }

    /**
     * Creates new conference join/dial in dialog for conference
     */
    public AlertDialog createConferenceDialog(final Context context,
                                              final Conference conference) {
        // Item order matters: index 0 is join and 1 is show numbers, which is how
        // ConferenceOptionListener reads the which argument.
        final CharSequence[] items = {context.getString(R.string.join_audio),
                context.getString(R.string.show_dial_in_numbers)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dial_in);
        builder.setItems(items, new ConferenceOptionListener(this, conference, context));
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Creates new event join/dial in dialog for conference
     */
    public AlertDialog createEventDialog(final Context context,
                                         final EventView eventView) {
        // Same two items in the same order as the conference dialog; EventOptionListener depends
        // on index 0 being join and 1 showing numbers.
        final CharSequence[] items = {context.getString(R.string.join_audio),
                context.getString(R.string.show_dial_in_numbers)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dial_in);
        builder.setItems(items, new EventOptionListener(this, eventView, context));
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Shows conference dialog unless one is already showing.
     */
    public void showConferenceDialog(Context context,
                                     Conference conference) {
        // Returns without doing anything while a dialog from either show method is still on
        // screen.
        if (dialog != null && dialog.isShowing())
            return;

        // The dialog is always created, but it is kept and shown only for an Activity that is
        // not finishing, and released once its window goes away.
        if (context != null) {
            dialog = createConferenceDialog(context, conference);
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    dialog.show();
                    // Registered after show so the decor view exists; it lets a dialog dismissed
                    // by any path free the field.
                    releaseWhenDetached(dialog);
                }
            }
            // For example, an application Context leaves the dialog unshown, so the field returns
            // to null and the next call can try again.
            if (!dialog.isShowing()) {
                dialog = null;
            }
        }
    }

    /**
     * Watches the dialog's decor view and nulls the shared field when that view leaves its window.
     * It does so only if the field still points to this same dialog, so an old dialog that
     * detaches late cannot clear a newer one.
     */
    private void releaseWhenDetached(final AlertDialog created) {
        created.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (dialog == created) {
                    dialog = null;
                }
            }
        });
    }

    /**
     * Shows event dialog unless one is already showing.
     */
    public void showEventDialog(Context context,
                                final EventView eventView) {
        // Shares the conference dialog's field, so an open conference menu also blocks this event
        // menu.
        if (dialog != null && dialog.isShowing())
            return;

        // The dialog is always created, but it is kept and shown only for an Activity that is
        // not finishing, and released once its window goes away.
        if (context != null) {
            dialog = createEventDialog(context, eventView);
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    dialog.show();
                    releaseWhenDetached(dialog);
                }
            }
            if (!dialog.isShowing()) {
                dialog = null;
            }
        }
    }
}
