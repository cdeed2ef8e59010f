/*
 * Shows and edits the profile of the user whose address AppSettings holds: a list header with
 * photo and name, list rows built from cursors the view model publishes, an optional caller id
 * row, and directory fields added as list footers. onCreateView gets the view model and observes
 * its cursors, onViewCreated builds the list and adapter, and each delivered cursor passes through
 * swapCursorByMode into either the adapter or detailCursor. onResume and pull-to-refresh fetch
 * directory fields, the outbound caller id and the header photo again. Edits go out through
 * presence intents (note, role), DirectoryManager (fields), CallerIdsManager (caller id) or a PUT
 * upload (photo).
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.CallerId;
import com.evrizo.mobile.android.CallerIdsManager;
import com.evrizo.mobile.android.ConnectionListener;
import com.evrizo.mobile.android.ContactSyncManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.DirectoryField;
import com.evrizo.mobile.android.DirectoryListener;
import com.evrizo.mobile.android.DirectoryManager;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.IllegalRoleIdException;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.PersonalPresenceManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import app.contacts.ContactInfoLoader;
import de.hdodenhof.circleimageview.CircleImageView;
import io.reactivex.disposables.Disposable;
import imaging.BitmapUtils;
import logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import network.ImageUploadRequest;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import app.event.viewmodel.ContactDetailViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class ContactDetailFragment extends BaseFragment implements ConnectionListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code given to CallerIdPickerFragment through setTargetFragment; onActivityResult
     * acts on it only together with result code 1.
     */
    final int outboundCallerIdRequestCode = 1000;

    /**
     * Marker stored in the custom_title column of the one-row cursor that swapCursorByMode puts
     * ahead of the list rows; bindView draws the caller id row only when the title equals it.
     */
    private final String callerIdTitle = "callerId";
    /**
     * Modes for swapCursorByMode: fields and directory cursors feed the list adapter, while the
     * header (presence) cursor is only kept in detailCursor and never shown as rows.
     */
    private final int loadModeFields = 0;
    private final int loadModeHeader = 1;
    private final int loadModeDirectory = 2;
    private ContactDetailViewModel viewModel;
    private ListView listView;
    private DetailCursorAdapter detailAdapter;
    /**
     * Presence cursor from the view model; hasRowOfType moves its position, and callers read data1
     * from the row it stops on.
     */
    private Cursor detailCursor;
    private View headerView;
    /**
     * Role choices for the role dialog; buildRoleList clears and refills this same list, so the
     * RoleAdapter built from it once keeps seeing the current roles.
     */
    private ArrayList<SelectableItem> roleItems = new ArrayList<SelectableItem>();
    private RoleAdapter roleAdapter = null;
    private SwipeRefreshLayout refreshLayout;

    /**
     * First caller id from the last successful fetch; updateCallerIdRow prefers it over the
     * manager's selected caller id.
     */
    private CallerId outboundCallerId = null;
    /**
     * Row view of the caller id, captured when the adapter binds it; null until then, and every
     * method that touches it outside bindView checks for null first.
     */
    private View callerIdRowView;

    private View rootView;
    /**
     * Directory field rows currently attached as list footers, kept so the next render can remove
     * them.
     */
    ArrayList<View> footerViews = new ArrayList<>();

    public ContactDetailFragment() {}

    /**
     * Returns null when ContactsUris has no user info URL; otherwise returns that URL with one more
     * path segment, "photo".
     */
    private Uri buildPhotoUploadUri(){
        Uri u = ContactsUris.getUserInfoUrl();
        if(u == null){
            return null;
        }
        return u.buildUpon().appendPath("photo").build();
    }

    /**
     * Opens a dialog to edit the presence note, prefilled with note and the caret at its end. On
     * OK the current value is read again from detailCursor, not from the note argument, and
     * sendNoteIntent runs only when there is no note row or the text differs; for example an
     * unchanged note sends nothing, while clearing a note sends an empty string.
     */
    private void showNoteDialog(final String note) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.presence_note_tile);

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.edittext_with_clear_button, null);

        final ImageView clearButton = dialogView.findViewById(R.id.clearButtonImageView);
        final EditText noteEdit = dialogView.findViewById(R.id.NoteEditText);

        // Shows the clear button only while the field has text.
        noteEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteEdit.setText("");
            }
        });

        // Single-line text with sentence capitalisation, and the keyboard action key shows Done.
        noteEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // setText fires the watcher above, so the clear button's visibility is set here; with a
        // null note the button keeps the visibility the layout gives it.
        if (note != null) {
            noteEdit.setText(note);
            noteEdit.setSelection(note.length());
        }

        dialog.setView(dialogView);

        dialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // moves the header cursor to the note row
                boolean hasNote = hasRowOfType(4);
                String oldValue;
                // The note row is read at click time, so the comparison uses the note as it is
                // now, not as it was when the dialog opened.
                if (hasNote && detailCursor != null && !detailCursor.isClosed() &&
                        detailCursor.getColumnIndex("data1") != -1) {
                    oldValue = detailCursor.getString(detailCursor.getColumnIndex("data1"));
                } else {
                    oldValue = null;
                }

                String newValue = noteEdit.getText().toString();
                if (oldValue == null || !oldValue.equals(newValue)) {
                    sendNoteIntent(newValue);
                }
            }
        });
        // Cancel needs no work; the dialog closes itself.
        dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Does nothing unless the outbound caller id feature is on. Online, it enables the row, shows
     * its spinner and fetches the selected caller id: success keeps the first returned id and
     * shows it, failure shows the warning view. Offline, it shows the warning view and dims the
     * row. When the row is not bound yet only outboundCallerId changes, and bindView shows it
     * later.
     */
    private void refreshOutboundCallerId() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureOutboundCallerId, false)) {
            if (DateFormatter.isNetworkAvailable(getActivity())) {
                setCallerIdRowEnabled(true);
                if (callerIdRowView != null) {
                    callerIdRowView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                }
                CallerIdsManager.getInstance().fetchSelectedCallerId(new CallerIdsManager.CallerIdsCallback() {
                    @Override
                    public void onError(int status, String message) {
                        if (callerIdRowView != null)
                            callerIdRowView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        updateCallerIdRow(true);
                    }

                    @Override
                    public void onSuccess(ArrayList<CallerId> callerIds) {
                        if (callerIdRowView != null)
                            callerIdRowView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        // A null or empty list keeps the previous outboundCallerId.
                        if (callerIds != null && callerIds.size() > 0) {
                            outboundCallerId = callerIds.get(0);
                        }
                        updateCallerIdRow(false);
                    }
                });
            } else {
                //no network, show warning view
                updateCallerIdRow(true);
                setCallerIdRowEnabled(false);
            }
        }
    }

    /**
     * Only with the directory fields feature on: shows progress and fetches the fields. A failure,
     * while the fragment is attached, shows an alert, switches the view model to local fields and
     * hides progress; success replaces the footer rows.
     */
    private void refreshDirectoryFields() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDirectoryFields, false)) {
            setLoading(true);
            //load directory data
            DirectoryManager.getInstance().fetchFields(new DirectoryListener() {
                @Override
                public void onStatus(int status, String message) {
                    if (getActivity() != null && isAdded()) {
                        EvrizoAlertsManager.getInstance().showErrorAlert("profile",
                                getString(R.string.failed_to_fetch_directory_information), true);
                        viewModel.setUseLocalFields(true);
                        setLoading(false);
                    }
                }

                @Override
                public void onDirectoryLoaded(ArrayList<DirectoryField> fields) {
                    //show the fields as footer views
                    renderDirectoryFields(fields);

                    setLoading(false);
                }
            });
        }
    }

    /**
     * Loads the user's combined contact info off the main thread and sets the header photo on the
     * main thread. The loaded bitmap is used only when the image value is neither -1 nor 0;
     * otherwise, or on error, the default avatar is shown. Results arriving while the fragment is
     * not visible are dropped.
     */
    private void loadHeaderPhoto() {
        final ImageView photoView = headerView.findViewById(R.id.detail_header_photo);
        photoView.setTag(AppSettings.getInstance().getUserAddress());
        //Load contact information
        ContactInfoLoader.loadCombinedInfo(getActivity(), AppSettings.getInstance().getUserAddress(), true)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<CombinedContactInfo>() {
            @Override public void onSubscribe(Disposable d) {}
            @Override public void onError(Throwable e) {
                if (isVisible()) photoView.setImageDrawable(ContextCompat.getDrawable(photoView.getContext(), R.drawable.ic_avatar));
            }
            @Override public void onComplete() {}
            @Override public void onNext(CombinedContactInfo contactInfo) {
                if (isVisible()) {
                    if (contactInfo.contactDTO.getImage() != -1
                            && contactInfo.contactDTO.getImage() != 0) {
                        photoView.setImageBitmap(contactInfo.bitmap);
                    } else {
                        photoView.setImageDrawable(ContextCompat.getDrawable(photoView.getContext(), R.drawable.ic_avatar));
                    }
                }
            }
        });
    }

    /**
     * Starts the crop activity with request code 203, which onActivityResult matches: a fixed 1:1
     * oval crop with guidelines, no rotation, zoom up to 2, a crop of at least 300×300, and output
     * scaled to fit inside 1024×1024.
     */
    private void startCropImage() {
        CropImageOptions options = new CropImageOptions();
        options.guidelines = CropImageView.Guidelines.ON;
        options.cropShape = CropImageView.CropShape.OVAL;
        options.allowRotation = false;
        options.autoZoomEnabled = true;
        options.scaleType = CropImageView.ScaleType.CENTER;
        options.aspectRatioX = 1;
        options.aspectRatioY = 1;
        options.fixAspectRatio = true;
        options.minCropResultWidth = 300;
        options.minCropResultHeight = 300;
        options.maxZoom = 2;
        options.cropMenuCropButtonTitle = requireContext().getString(R.string.button_done);
        options.activityMenuIconColor = getContext().getColor(R.color.actionbar_text_color);
        options.outputRequestWidth = 1024;
        options.outputRequestHeight = 1024;
        options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
        startActivityForResult(new CropImageContract().createIntent(requireContext(),
                new CropImageContractOptions(null, options)), 203);
    }

    /**
     * Writes the caller id row's value text; a no-op while the row is unbound. With loadDefault it
     * shows the manager's selected caller id, or a could-not-load message when there is none, with
     * a warning icon on the left. Without it, it shows outboundCallerId, falling back to the
     * manager's selected caller id.
     */
    private void updateCallerIdRow(boolean loadDefault) {
        if (loadDefault) {
            //show warning
            if(callerIdRowView != null) {
                CallerId selectedCallerId = CallerIdsManager.getInstance().getSelectedCallerId();
                DetailRowHolder holder = (DetailRowHolder)callerIdRowView.getTag();
                if (selectedCallerId != null) {
                    String formattedCallerId = CallerIdsManager.getInstance().getFormattedCallerId(selectedCallerId, getActivity());
                    holder.value.setText(formattedCallerId);

                } else {
                    holder.value.setText(R.string.could_not_load_caller_ids);
                }

                holder.value.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_s_body_content_warning, 0, 0, 0);
                // Gap between the warning icon and the text, in pixels.
                holder.value.setCompoundDrawablePadding(10);
            }
        } else {
            if (callerIdRowView != null) {
                //Set caller id to currently selected caller id
                DetailRowHolder holder = (DetailRowHolder)callerIdRowView.getTag();
                String formattedCallerId = CallerIdsManager.getInstance().getFormattedCallerId(
                        outboundCallerId != null ? outboundCallerId :
                                CallerIdsManager.getInstance().getSelectedCallerId(), getActivity());
                holder.value.setText(formattedCallerId);
            }
        }
    }

    /**
     * Replaces the directory footer rows: removes the previous ones, then adds one row per field.
     * Each row shows the label (the id when unlabeled) and the prefix, replaced by the phone
     * number when the field has one, which also reveals the approval view. The holder keeps the
     * field id as label, for updateDirectoryField, and the prefix, else the phone number, as the
     * dialog's starting value. With no activity the old rows are removed and none are added.
     */
    private void renderDirectoryFields(ArrayList<DirectoryField> fields ) {
        for (View v : footerViews) {
            listView.removeFooterView(v);
        }
        footerViews = new ArrayList<>();
        if (getActivity() != null) {
            for (DirectoryField f: fields) {
                View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.editable_field_row, null, false);
                footerViews.add(footerView);
                ((TextView) footerView.findViewById(R.id.field_label)).setText(fieldLabel(f));
                ((TextView) footerView.findViewById(R.id.edit_field)).setText(f.getPrefix());
                FieldRowHolder holder = new FieldRowHolder();
                holder.label = f.getId();
                holder.value = f.getPrefix() != null ? f.getPrefix() : f.getPhoneNumber();
                holder.field = f;
                holder.editButton = footerView.findViewById(R.id.edit_button);
                footerView.setTag(holder);
                listView.addFooterView(footerView);

                // Only searchable fields get an edit button; others hide it but keep its space.
                if (f.isSearchable()) {
                    holder.editButton.setOnClickListener(new FieldEditClickListener(this, holder));
                } else {
                    holder.editButton.setVisibility(View.INVISIBLE);
                }

                if (f.hasPhoneNumber()) {
                    ((TextView) footerView.findViewById(R.id.edit_field)).setText(f.getPhoneNumber());
                    footerView.findViewById(R.id.approval).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets the header name from the stored display name (empty when unset), then queries raw data
     * rows of type 100 whose cid is the user address. The first such row's data2 goes to field1
     * and its data1 to field2, both made visible; with no row the two fields are left as they
     * were.
     */
    private void updateHeaderName() {
        TextView nameView = headerView.findViewById(R.id.detail_header_name);
        if (nameView != null) {
            nameView.setText(AppSettings.getInstance().getString(AppSettings.SettingKey.UserDisplayName, ""));
        }

        ContentResolver cr = EvrizoApplication.getInstance().getContentResolver();
        Cursor c = cr.query(ContactsProvider.RAW_DATA_URI, null,
                "type = 100 AND cid = ?",
                new String[]{ AppSettings.getInstance().getUserAddress()},
                null);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                TextView v = headerView.findViewById(R.id.detail_header_field1);
                if (v != null) {
                    v.setText(c.getString(c.getColumnIndex("data2")));
                    v.setVisibility(View.VISIBLE);
                }

                v = headerView.findViewById(R.id.detail_header_field2);
                if (v != null) {
                    v.setText(c.getString(c.getColumnIndex("data1")));
                    v.setVisibility(View.VISIBLE);
                }
            }

            c.close();
        }
    }

    /**
     * Picks which contact-details stream feeds the list: with directory fields on,
     * getContactDetails(false) goes through directory mode, else getContactDetails(true) goes
     * through fields mode. The presence stream always goes to header mode. Values arrive only once
     * the view lifecycle has started, which is after onViewCreated has made listView and
     * detailAdapter.
     */
    private void observeCursors() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDirectoryFields, false)) {
            viewModel.getContactDetails(false).observe(getViewLifecycleOwner(), this::onDirectoryCursor);
        } else {
            viewModel.getContactDetails(true).observe(getViewLifecycleOwner(), this::onFieldsCursor);
        }
        viewModel.getPresence().observe(getViewLifecycleOwner(), this::onHeaderCursor);
    }

    /**
     * Saves one directory field and then fetches all fields again, so progress stays shown until
     * both calls finish. An update failure shows a toast; a fetch failure shows an alert and
     * switches the view model to local fields, as refreshDirectoryFields does. The failure
     * callbacks do nothing when the fragment is detached.
     */
    final void updateDirectoryField(String fieldId, String value) {
        setLoading(true);
        DirectoryManager.getInstance().updateField(fieldId, value, new DirectoryListener() {
            @Override
            public void onStatus(int status, String message) {
                if (isAdded()) {
                    //show error when app fails to update
                    EvrizoAlertsManager.getInstance().showToast(getString(R.string.failed_to_update_directory_information));
                    setLoading(false);
                }
            }

            @Override
            public void onDirectoryLoaded(ArrayList<DirectoryField> fields) {
                //reload directory fields after updating to make sure we are in sync
                DirectoryManager.getInstance().fetchFields(new DirectoryListener() {
                    @Override
                    public void onStatus(int status, String message) {
                        if (isAdded()) {
                            EvrizoAlertsManager.getInstance().showErrorAlert("profile",
                                    getString(R.string.failed_to_fetch_directory_information), true);
                            viewModel.setUseLocalFields(true);
                            setLoading(false);
                        }
                    }

                    @Override
                    public void onDirectoryLoaded(ArrayList<DirectoryField> fields) {
                        //show the fields as footer views
                        renderDirectoryFields(fields);

                        setLoading(false);
                    }
                });
            }
        });
    }

    /**
     * Local fields are used exactly when the directory feature is off; the view model is then
     * asked to reload.
     */
    private void reloadFields() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDirectoryFields, false)) {
            viewModel.setUseLocalFields(false);
        } else {
            viewModel.setUseLocalFields(true);
        }
        viewModel.reload();
    }

    /**
     * Routes a delivered cursor by mode. Fields and directory modes do the same work: refresh the
     * header name and give the cursor to the adapter, with the caller id feature on placed after a
     * one-row cursor (_id -1, custom_title callerId), so the caller id row is always position 0.
     * Header mode keeps the cursor in detailCursor, refreshes the name and rebuilds the role list.
     */
    private void swapCursorByMode(int mode, Cursor newCursor) {
        if (mode == loadModeFields) {
            updateHeaderName();
            if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureOutboundCallerId, false)) {
                MatrixCursor callerIdCursor = new MatrixCursor(new String[]{"_id", "custom_title"});
                callerIdCursor.addRow(new String[]{"-1", callerIdTitle});

                Cursor[] cursors = new Cursor[2];
                cursors[0] = callerIdCursor;
                cursors[1] = newCursor;

                MergeCursor mCursor = new MergeCursor(cursors);
                detailAdapter.swapCursor(mCursor);
            } else {
                detailAdapter.swapCursor(newCursor);
            }

            Logger2.debug("Profile", "done loading fields");

            // Asks the list to redraw on its next frame; postInvalidate may be called from any
            // thread.
            listView.postInvalidate();
        } else if (mode == loadModeHeader) {
            // Kept rather than shown; the note dialog and the role list read from it.
            detailCursor = newCursor;

            updateHeaderName();
            buildRoleList();
        } else if (mode == loadModeDirectory) {
            updateHeaderName();
            if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureOutboundCallerId, false)) {
                MatrixCursor callerIdCursor = new MatrixCursor(new String[]{"_id", "custom_title"});
                callerIdCursor.addRow(new String[]{"-1", callerIdTitle});

                Cursor[] cursors = new Cursor[2];
                cursors[0] = callerIdCursor;
                cursors[1] = newCursor;

                MergeCursor mCursor = new MergeCursor(cursors);
                detailAdapter.swapCursor(mCursor);
            } else {
                detailAdapter.swapCursor(newCursor);
            }

            listView.postInvalidate();
        }
    }

    /**
     * Dims the caller id row to half opacity and stops it taking clicks, or restores it; a no-op
     * while unbound.
     */
    private void setCallerIdRowEnabled(boolean enabled) {
        if(callerIdRowView != null) {
            DetailRowHolder holder = (DetailRowHolder)callerIdRowView.getTag();
            if (enabled) {
                holder.value.setAlpha(1f);
                holder.label.setAlpha(1f);
                holder.actionIcon.setAlpha(1f);
                callerIdRowView.setClickable(true);
            } else {
                //Set row to disabled
                holder.value.setAlpha(0.5f);
                holder.label.setAlpha(0.5f);
                holder.actionIcon.setAlpha(0.5f);
                callerIdRowView.setClickable(false);
            }
        }
    }

    /**
     * Scans detailCursor from its first row for a row whose type column, compared as text, equals
     * type (4 matches "4"). It returns true with the cursor left on that row, which is why callers
     * read data1 straight after; on false the cursor ends past the last row. A null or closed
     * cursor gives false.
     */
    private boolean hasRowOfType(int type) {
        if (detailCursor != null && !detailCursor.isClosed()) {
            detailCursor.moveToPosition(-1);
            while (detailCursor.moveToNext()) {
                if (Integer.toString(type).equals(detailCursor.getString(detailCursor.getColumnIndex("type")))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Asks PersonalPresenceManager to set the note, using an intent limited to this app's package;
     * offline, only a no-network toast is shown and nothing is sent.
     */
    private void sendNoteIntent(String note) {
        if (DateFormatter.isNetworkAvailable(getActivity())) {
            //send intent to update presence with new note
            Intent i = new Intent(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
            i.putExtra("set_note", note);
            i.setPackage(getActivity().getPackageName());
            PersonalPresenceManager.getInstance().updatePresence(i);
        } else {
            EvrizoAlertsManager.getInstance().showToast(getActivity().getString(R.string.notification_no_network));
        }
    }

    /**
     * Shows or hides the host activity's progress indicator; the host must be a
     * MainFragmentActivity, and nothing happens while no activity is attached.
     */
    private void setLoading(boolean isLoading) {
        if(getActivity() != null) {
            ((MainFragmentActivity)getActivity()).setProgressVisible(isLoading);
        }
    }

    /**
     * Rebuilds roleItems from every configured role, marking the one whose id matches the
     * identifier in the presence role row (type 6). When that id is null or there are no roles,
     * the list is left empty.
     */
    private void buildRoleList() {
        Role selectedRole = new Role();

        if (hasRowOfType(6)) {
            selectedRole.setIdentifier(detailCursor.getString(detailCursor.getColumnIndex("data1")));
        }
        Collection<Role> roles = UserConfigManager.getInstance().getRoles();

        if (roleItems == null) {
            roleItems = new ArrayList<SelectableItem>();
        } else {
            roleItems.clear();
        }

        if (selectedRole.getId() != null && roles != null) {
            for (Role role : roles) {

                RoleItem roleItem = new RoleItem();
                roleItem.role = role;

                if (selectedRole.getId().equals(role.getId())) {
                    roleItem.selected = true;
                }
                roleItems.add(roleItem);
            }
        }
    }

    /**
     * Uploads the bitmap as JPEG bytes with a PUT to the photo upload URI. Success saves the same
     * bytes through the view model and shows the bitmap in the header; failure logs the HTTP
     * status (0 when there was no response) and, if still attached, shows a toast. Progress is
     * shown for the whole request.
     */
    private void uploadPhoto(final Bitmap bitmap){
        setLoading(true);
        String uploadPath = buildPhotoUploadUri().toString();
        byte[] image = BitmapUtils.toByteArray(bitmap);
        ImageUploadRequest r = new ImageUploadRequest(Request.Method.PUT, uploadPath, image, new Response.Listener<NetworkResponse>() {
          @Override
          public void onResponse(NetworkResponse response) {
            viewModel.saveAvatar(image);

            // Update the header picture with the new bitmap
            ImageView photoView = headerView.findViewById(R.id.detail_header_photo);
            photoView.setImageBitmap(bitmap);

            setLoading(false);
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            setLoading(false);
            int statusCode = 0;
            if (error != null && error.networkResponse != null) {
              statusCode = error.networkResponse.statusCode;
            }
            Logger2.debug("ProfileFragment", "Error Code : " + statusCode + " , " + (error != null ? error.getMessage() : ""));

            if (isAdded()) {
              Toast.makeText(requireContext(), getString(R.string.failed_to_upload), Toast.LENGTH_SHORT).show();
            }
          }
        });
        // 30 second timeout with no retries, and the response is not cached.
        r.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        r.setShouldCache(false);
        r.setContentType("image/jpeg");
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(r);
    }

    /**
     * Handles two results: the caller id picker (request 1000, result code 1), whose chosen caller
     * id is saved by priority and type and then loaded again, and the crop activity (request 203),
     * whose output is decoded into a bitmap and uploaded. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == outboundCallerIdRequestCode && resultCode == 1) {
            final CallerId c = data.getParcelableExtra("callerid");
            CallerIdsManager.getInstance().setCallerIdType(c.getPriority(), c.getCallerType(), new CallerIdsManager.CallerIdsCallback() {
                @Override
                public void onError(int status, String message) {
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_set_caller_id, Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(ArrayList<CallerId> callerIds) {
                    refreshOutboundCallerId();
                }
            });
        } else if (requestCode == 203) {
            // result of the crop activity
            CropImageView.CropResult result = new CropImageContract().parseResult(resultCode, data);
            // RESULT_OK carries the cropped image's content URI, decoded here on the main thread
            // before the upload.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri resultUri = result.getUriContent();
                    Bitmap bitmap;
                    // ImageDecoder exists from API 29; older versions decode through MediaStore.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ImageDecoder.Source source = ImageDecoder.createSource(EvrizoApplication.getInstance().getContentResolver(), resultUri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    } else {
                        bitmap = MediaStore.Images.Media.getBitmap(EvrizoApplication.getInstance().getContentResolver(), resultUri);
                    }
                    uploadPhoto(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_change_cover_image, Toast.LENGTH_SHORT);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // crop failed
                result.getError();
                // A crop error only gets the failure toast.
                EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_change_cover_image, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.presence, container, false);
        viewModel = new ViewModelProvider(this).get(ContactDetailViewModel.class);

        refreshLayout = rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

        observeCursors();

        return rootView;
    }

    /**
     * Runs the resume-time loads again plus a view model reload; the spinner is stopped after 2000
     * ms whether or not those loads have finished.
     */
    @Override
    public void onRefresh() {
        ContactSyncManager.getInstance().markUpdating();
        reloadFields();

        refreshDirectoryFields();
        refreshOutboundCallerId();
        loadHeaderPhoto();
        // stop the refresh indicator after 2 seconds
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    /**
     * Handles request code 3, the camera request. Any denied permission sets granted to false and
     * takes the rationale flag from PermissionManager, so the last denial decides it. No rationale
     * opens the go-to-settings dialog, a denial with rationale shows the retry dialog, and with
     * all granted the crop starts. For example, a denial for which PermissionManager reports no
     * rationale leads to the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grant_result) {
        super.onRequestPermissionsResult(requestCode, perms, grant_result);
        // camera permission request
        if(requestCode == 3) {
            boolean shouldShowRationale = true;
            boolean granted = true;

            for(int i = 0; i<perms.length; i++) {
                if(grant_result[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger2.info("Permissions", "Permission Granted: " + perms[i] );
                } else if(grant_result[i] == PackageManager.PERMISSION_DENIED) {
                    shouldShowRationale = PermissionManager.getInstance().shouldShowCameraRationale((AppCompatActivity)getActivity());
                    granted = false;
                }
            }

            if(!shouldShowRationale) {
                showCameraPermissionDenied(getActivity());
            } else if(!granted) {
                showCameraPermissionRationale(getActivity());
            } else {
                startCropImage();
            }
        }
    }

    /**
     * Starts the view model's observers and listens for connection changes (removed in onStop),
     * then loads directory fields, caller id and header photo.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewModel.registerObservers();

        ContactSyncManager.getInstance().markUpdating();

        //add connection listener
        EvrizoApplication.getInstance().addListener(this);

        refreshDirectoryFields();
        refreshOutboundCallerId();

        loadHeaderPhoto();
    }

    @Override
    public void onStop() {
        super.onStop();

        //remove listener
        EvrizoApplication.getInstance().removeListener(this);
    }

    /**
     * Builds the list: header first, then an adapter with no cursor that the observed streams fill
     * later. With the photo update feature on, tapping the header starts the photo crop, asking
     * for camera permission first when needed; otherwise the camera icon is hidden.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = rootView.findViewById(android.R.id.list);

        headerView = LayoutInflater.from(requireActivity()).inflate(R.layout.details_header2, null);
        // The header is added before setAdapter; ListView before API 19 rejects addHeaderView once
        // an adapter is set.
        listView.addHeaderView(headerView);

        detailAdapter = new DetailCursorAdapter(requireActivity(), null);

        listView.setAdapter(detailAdapter);

        if(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureUpdateUserPhoto, false)) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        if (PermissionManager.getInstance().hasCameraPermission(getActivity())) {
                            startCropImage();
                        } else {
                            PermissionManager.getInstance().requestCameraPermissionFromFragment(ContactDetailFragment.this);
                        }
                    }
                }
            });
        } else {
            headerView.findViewById(R.id.camera_icon).setVisibility(View.GONE);
        }
    }


    /**
     * Shown when camera permission is denied with no rationale; the positive button opens the
     * app's settings.
     */
    public void showCameraPermissionDenied(final Context ctx) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setMessage(R.string.camera_permission_denial);
        builder.setTitle(R.string.camera_permission);
        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().openAppSettings();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Shown when camera permission is denied but may be asked for again; Retry asks
     * PermissionManager to request it again for this fragment.
     */
    public void showCameraPermissionRationale(final Context ctx) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setMessage(R.string.camera_permission_reason);
        builder.setTitle(R.string.camera_permission);
        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().requestCameraPermissionFromFragment(ContactDetailFragment.this);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Returns the field's label, or its id when it has no label.
     */
    final String fieldLabel(DirectoryField f) {
        if (f.getLabel() != null) {
            return f.getLabel();
        }
        return f.getId();
    }

    /**
     * Both connection changes run refreshOutboundCallerId again, which enables or dims the caller
     * id row to match the network.
     */
    @Override
    public void onConnected() {
        refreshOutboundCallerId();
    }

    @Override
    public void onDisconnected() {
        refreshOutboundCallerId();
    }

    /**
     * Must be implemented by the host activity; the activity row casts getActivity() to it on
     * click.
     */
    public interface RowClickListener {
        void onRowClicked();
    }

    /**
     * View references for a detail_row layout, shared by detail rows and the caller id row; type
     * holds the row's type column.
     */
    private class DetailRowHolder {
        TextView label;
        TextView value;

        CircleImageView presenceIcon;

        //action button (e.g. role)
        ImageView actionIcon;

        ImageView secondActionButton;

        View divider;
        int type;
    }

    private void onDirectoryCursor(Cursor cursor) {
        swapCursorByMode(loadModeDirectory, cursor);
    }

    private void onFieldsCursor(Cursor cursor) {
        swapCursorByMode(loadModeFields, cursor);
    }

    private void onHeaderCursor(Cursor cursor) {
        swapCursorByMode(loadModeHeader, cursor);
    }

    /**
     * Adapter over the row cursor with three view types: detail rows, field rows and the caller id
     * row. The false flag turns off auto-requery, so new data arrives only through
     * swapCursorByMode.
     */
    private class DetailCursorAdapter extends CursorAdapter {

        private final LayoutInflater inflater;

        public DetailCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
            inflater = LayoutInflater.from(context);
        }


        /**
         * Binds the row at the cursor's position by view type. Rows are recycled, so types 0 and 2
         * first reset everything the cases below may have set.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                int viewType = getItemViewType(cursor.getPosition());
                switch (viewType) {
                    case 0:
                        final DetailRowHolder holder = (DetailRowHolder) view.getTag();
                        //reset all fields
                        holder.actionIcon.setImageDrawable(null);
                        holder.secondActionButton.setImageBitmap(null);
                        holder.secondActionButton.setOnClickListener(null);
                        holder.secondActionButton.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                        holder.actionIcon.setOnClickListener(null);
                        holder.value.setCompoundDrawables(null, null, null, null);
                        holder.divider.setVisibility(View.GONE);
                        holder.value.setText("");
                        holder.value.setVisibility(View.VISIBLE);
                        holder.presenceIcon.setVisibility(View.GONE);
                        view.setOnClickListener(null);
                        view.setClickable(false);
                        // Types 4, 5 and 6 overwrite the value view's id with their type number,
                        // so each bind restores text2 first.
                        holder.value.setId(R.id.text2);

                        holder.type = cursor.getInt(cursor.getColumnIndex("type"));

                        switch (holder.type) {
                            // Note row: tapping reads the current note and opens the note dialog.
                            case 4: // note
                                holder.label.setText(getString(R.string.detail_note_tile));
                                holder.value.setText(cursor.getString(cursor.getColumnIndex("data1")));
                                holder.value.setTextIsSelectable(true);
                                holder.value.setId(4);

                                holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_content_chevron_round));
                                holder.actionIcon.setVisibility(View.VISIBLE);
                                holder.actionIcon.setClickable(false);

                                view.setClickable(true);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // moves the header cursor to the note row
                                        boolean hasNote = hasRowOfType(4);
                                        String oldValue;
                                        if (hasNote && detailCursor != null && !detailCursor.isClosed() &&
                                                detailCursor.getColumnIndex("data1") != -1) {
                                            oldValue = detailCursor.getString(detailCursor.getColumnIndex("data1"));
                                        } else {
                                            oldValue = null;
                                        }

                                        showNoteDialog(oldValue);
                                    }
                                });
                                break;
                            // Activity row: data1 is the activity id, data2 the status (1 green
                            // dot, 0 red dot) and data3 the end time or "never".
                            case 5: // activity
                                boolean noEndTime = false;
                                boolean usePlainText = false;
                                holder.label.setText(getString(R.string.detail_activity_title));

                                int status = cursor.getInt(cursor.getColumnIndex("data2"));
                                String end_time = cursor.getString(cursor.getColumnIndex("data3"));
                                noEndTime = "never".equals(end_time);

                                String activityValue = "";
                                try {
                                    if (UserConfigManager.getInstance().getActivity(cursor.getString(cursor.getColumnIndex("data1"))) != null &&
                                            UserConfigManager.getInstance().getActivity(cursor.getString(cursor.getColumnIndex("data1"))).getName() != null) {
                                        activityValue = UserConfigManager.getInstance().getActivity(cursor.getString(cursor.getColumnIndex("data1"))).getName();
                                        // With an end time the text is "name - date", plain up to
                                        // the first '-' and bold from it on; e.g. "Lunch - 1:00
                                        // PM" shows "Lunch " plain and "- 1:00 PM" bold. The first
                                        // '-' in the whole string is used, including one inside
                                        // the name.
                                        if (!noEndTime) {
                                            activityValue += " - " +
                                                    DateFormatter.formatDateTime(
                                                            DateFormatter.parseDate(cursor.getString(cursor.getColumnIndex("data3"))), requireContext());
                                            Spannable spannable = Spannable.Factory.getInstance().newSpannable(activityValue);
                                            spannable.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, activityValue.indexOf("-"),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), activityValue.indexOf("-") , spannable.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            holder.value.setText(spannable);
                                        } else {
                                            usePlainText = true;
                                        }
                                    } else {
                                        usePlainText = true;
                                    }
                                } catch (IllegalActivityIdException | NullPointerException e) {
                                    // An unknown id or missing value shows activityValue as it
                                    // stands: empty, or the name if it was already set.
                                    usePlainText = true;
                                }

                                if (usePlainText) {
                                    holder.value.setText(activityValue);
                                }
                                holder.value.setId(5);

                                holder.presenceIcon.setVisibility(View.VISIBLE);
                                if (status == 1) {
                                    holder.presenceIcon.setImageResource(R.drawable.ic_presence_green);
                                } else if (status == 0) {
                                    holder.presenceIcon.setImageResource(R.drawable.ic_presence_red);
                                }

                                holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_content_chevron_round));
                                holder.actionIcon.setVisibility(View.VISIBLE);
                                holder.actionIcon.setClickable(false);
                                view.setClickable(true);
                                // Tapping hands off to the host's RowClickListener.
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (getActivity() != null) {
                                            RowClickListener listener = (RowClickListener) getActivity();
                                            listener.onRowClicked();
                                        }
                                    }
                                });
                                break;
                            case 3: // email
                                holder.label.setText(getString(R.string.detail_email_title));
                                holder.value.setText(cursor.getString(cursor.getColumnIndex("data1")));
                                holder.value.setTextIsSelectable(true);
                                break;
                            // Role row: shows the role's name; an unknown role leaves the value
                            // empty, as reset above.
                            case 6: // role
                                holder.label.setText(getString(R.string.detail_role_title));
                                try {
                                    holder.value.setText(UserConfigManager.getInstance().getRole(cursor.getString(cursor.getColumnIndex("data1"))).getName());
                                    holder.value.setTextIsSelectable(true);
                                    holder.value.setId(6);
                                } catch (IllegalRoleIdException | NullPointerException e) {}

                                holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_content_chevron_round));
                                holder.actionIcon.setVisibility(View.VISIBLE);
                                holder.actionIcon.setClickable(false);
                                view.setClickable(true);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog adapter is built once and reuses roleItems;
                                        // picking item n sends set_role with the id of roleItems
                                        // entry n.
                                        if (roleAdapter == null) {
                                            roleAdapter = new RoleAdapter(getActivity(), android.R.layout.select_dialog_item, roleItems);
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        builder.setAdapter(roleAdapter, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int item) {
                                                //send intent to update presence with new role
                                                Intent i = new Intent(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
                                                i.putExtra("set_role", ((RoleItem) roleItems.get(item)).role.getId());
                                                i.setPackage(getActivity().getPackageName());
                                                PersonalPresenceManager.getInstance().updatePresence(i);

                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                });
                                break;
                            // Row with its own label: data2 is turned into the label by
                            // DateFormatter.formatLabel and data1 is the value.
                            case 7: // row with its own label
                                holder.label.setText(DateFormatter.formatLabel(cursor.getString(cursor.getColumnIndex("data2"))));
                                holder.value.setText(cursor.getString(cursor.getColumnIndex("data1")));
                                holder.value.setTextIsSelectable(true);
                                break;
                            default:
                                holder.label.setText("Unknown");
                                holder.value.setText(cursor.getString(cursor.getColumnIndex("data1")));
                                holder.value.setTextIsSelectable(true);
                                break;
                        }
                        break;

                    // Field rows (types 8 to 14) are read-only here: the edit button stays hidden
                    // and the label reads the detail_field_title string followed by data2 in
                    // parentheses.
                    case 1:
                        FieldRowHolder fieldRow = (FieldRowHolder) view.getTag();

                        fieldRow.label = cursor.getString(cursor.getColumnIndex("data2"));
                        fieldRow.value = cursor.getString(cursor.getColumnIndex("data1"));
                        fieldRow.editButton.setVisibility(View.INVISIBLE);

                        ((TextView) view.findViewById(R.id.field_label)).setText(getString(R.string.detail_field_title) + " (" + fieldRow.label + ")");
                        ((TextView) view.findViewById(R.id.edit_field)).setText(fieldRow.value);
                        break;

                    case 2:
                        // Kept so the caller id refresh methods can update this row outside of
                        // binding.
                        callerIdRowView = view;
                        final DetailRowHolder callerViewHolder = (DetailRowHolder) view.getTag();
                        //reset all fields
                        callerViewHolder.actionIcon.setImageDrawable(null);
                        callerViewHolder.secondActionButton.setImageBitmap(null);
                        callerViewHolder.secondActionButton.setOnClickListener(null);
                        callerViewHolder.secondActionButton.setVisibility(View.GONE);
                        callerViewHolder.divider.setVisibility(View.GONE);
                        callerViewHolder.actionIcon.setOnClickListener(null);
                        callerViewHolder.value.setCompoundDrawables(null, null, null, null);
                        callerViewHolder.divider.setVisibility(View.GONE);
                        callerViewHolder.value.setText("");
                        callerViewHolder.value.setVisibility(View.VISIBLE);
                        callerViewHolder.value.setTextIsSelectable(true);
                        callerViewHolder.value.setId(R.id.text2);

                        String title = cursor.getString(cursor.getColumnIndex("custom_title"));
                        // A title other than callerIdTitle leaves the row reset and unclickable.
                        if (title.equals(callerIdTitle)) {
                            callerViewHolder.label.setText(getString(R.string.caller_id));

                            callerViewHolder.actionIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_content_chevron_round));
                            callerViewHolder.actionIcon.setVisibility(View.VISIBLE);
                            callerViewHolder.actionIcon.setClickable(false);

                            view.setClickable(true);
                            // Opens CallerIdPickerFragment targeted at this fragment with request
                            // code 1000, so its choice reaches onActivityResult.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //show outbound caller id fragment
                                    CallerIdPickerFragment frag = new CallerIdPickerFragment();
                                    frag.show(getParentFragmentManager().beginTransaction(), "outboundCallerIdFragment");
                                    frag.setTargetFragment(ContactDetailFragment.this, outboundCallerIdRequestCode);
                                }
                            });

                            //update caller id
                            if (DateFormatter.isNetworkAvailable(getActivity())) {
                                // Online shows the known caller id; offline shows the warning and
                                // dims the row.
                                updateCallerIdRow(false);
                                setCallerIdRowEnabled(true);
                            } else {
                                //no network, show warning view
                                updateCallerIdRow(true);
                                setCallerIdRowEnabled(false);
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Returns 0 for a detail row, 1 for a field row (types 8 to 14),
         * 2 for a row with a custom title (caller id) and -1 without a cursor.
         */
        @Override
        public int getItemViewType(int position) {
            Cursor c = getCursor();
            if (c != null && !c.isClosed()) {
                // Moves the shared cursor; bindView calls this with the position the cursor is
                // already on.
                c.moveToPosition(position);
                // MergeCursor reports the column names of the cursor holding the current position,
                // so custom_title is found only on the synthetic caller id row, as long as the
                // data cursor has no such column.
                if (c.getColumnIndex("custom_title") != -1) {
                    return 2;
                }

                int row_type = c.getInt(c.getColumnIndex("type"));
                switch (row_type) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        return 1;
                    default:
                        return 0;
                }
            }

            return -1;
        }

        /**
         * Types 0 and 2 share the detail_row layout and a DetailRowHolder; type 1 uses
         * editable_field_row with a FieldRowHolder whose text values bindView fills.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            if (cursor != null && !cursor.isClosed()) {
                final int viewType = getItemViewType(cursor.getPosition());
                switch (viewType) {
                    case 0:
                    case 2:
                        View detailRow = inflater.inflate(R.layout.detail_row, parent, false);
                        DetailRowHolder detailRowHolder = new DetailRowHolder();

                        detailRowHolder.label = detailRow.findViewById(R.id.text1);
                        detailRowHolder.value = detailRow.findViewById(R.id.text2);
                        detailRowHolder.presenceIcon = detailRow.findViewById(R.id.image2);
                        detailRowHolder.actionIcon = detailRow.findViewById(R.id.action_icon);
                        detailRowHolder.secondActionButton = detailRow.findViewById(R.id.second_action_button);
                        detailRowHolder.divider = detailRow.findViewById(R.id.divider1);
                        detailRow.setTag(detailRowHolder);
                        return detailRow;

                    case 1:
                        View editRow = inflater.inflate(R.layout.editable_field_row, parent, false);
                        FieldRowHolder fieldRow = new FieldRowHolder();
                        fieldRow.editButton = editRow.findViewById(R.id.edit_button);
                        editRow.setTag(fieldRow);
                        editRow.setLayoutParams(editRow.getLayoutParams());
                        return editRow;
                }
            }


            return null;
        }

        /**
         * Matches the three values 0 to 2 that getItemViewType returns for rows.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }
    }

    /**
     * Entry in the role dialog: iconResId is drawn left of the text (0 draws none) and selected
     * adds a check mark on the right.
     */
    class SelectableItem {
        int iconResId;
        boolean selected;
    }

    class RoleItem extends SelectableItem {
        Role role;

        /**
         * ArrayAdapter uses this text for the row, so the dialog lists role names.
         */
        @Override
        public String toString() {
            return role.getName();
        }
    }

    /**
     * Styles each role row: 14sp text, left icon, check mark for the selected role and 5dp
     * drawable padding; at density 2.0 that is (int)(5×2+0.5) = 10 px.
     */
    class RoleAdapter extends ArrayAdapter<SelectableItem> {
        private ArrayList<SelectableItem> items;

        public RoleAdapter(Context context, int textViewResourceId, ArrayList<SelectableItem> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and sets its text from toString.
            View v = super.getView(position, convertView, parent);
            TextView tv = v.findViewById(android.R.id.text1);
            tv.setTextSize(14);

            // icon on the left, check mark on the right for the selected role
            int checkIconId = items.get(position).selected ? R.drawable.ic_modal_check : 0;
            tv.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconResId, 0, checkIconId, 0);

            final float scale = getResources().getDisplayMetrics().density;
            tv.setCompoundDrawablePadding((int) (5.0f * scale + 0.5f));
            return v;
        }

    }

    /**
     * State of one editable field row. For directory footers label is the field id passed to
     * updateDirectoryField and value is the dialog's starting text; for cursor rows they hold
     * data2 and data1.
     */
    class FieldRowHolder {
        String label;
        String value;
        DirectoryField field;
        ImageView editButton;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
