/*
 * Builds and runs a form for creating or editing a private contact, keeps a ContactEditModel in
 * step with every field, and saves it through ContactsManager. onCreateView wires the toolbar's
 * save and close actions. onViewCreated then creates the model from the fragment arguments
 * ("lookup", "lookupUri", "private_contact_type", "number") and appends the type spinner, text
 * fields, phone rows and an add-number button to one LinearLayout. onStart may then show a
 * permission notice. Each widget's listener writes straight into the model, or into its phone
 * row's JSONObject, so the save handler only reads the model; it and onStart depend on
 * onViewCreated having assigned that model first.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ContactsManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;

import app.ui.UiUtils;

import contactsync.ContactEditModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLocalContactDialog extends BaseDialogFragment {
    /**
     * Toolbar from the inflated layout: a click on any of its menu items saves, and its navigation
     * icon dismisses.
     */
    private Toolbar toolbar;
    /**
     * Form column that receives every view built in onViewCreated, in the order added; the
     * add-number button is kept as its last child so new phone rows can be inserted just above it.
     */
    private LinearLayout container;
    /**
     * Edit model shared by all field listeners and the save handler. It is only assigned in
     * onViewCreated, so any code reading it must run after that callback.
     */
    private ContactEditModel contact;
    /**
     * Radio button of every phone row created, whether loaded or added, used to uncheck all others
     * when one is clicked; it is rebuilt empty on each onViewCreated.
     */
    List<RadioButton> preferredRadioButtons;

    /**
     * Shows an alert with a single OK button that just closes it, and only when contacts
     * permission is missing and the model has neither a first name nor any phone number. onStart
     * calls this only for a non-empty "lookup" argument. A "number" argument is appended to
     * phoneNumbers in onViewCreated, which runs before onStart, so passing one suppresses the
     * alert.
     */
    private void showPermissionDialog() {
        if (!PermissionManager.getInstance().hasContactsPermissions(getActivity()) && TextUtils.isEmpty(contact.firstName) && contact.phoneNumbers.size() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setCancelable(true);
            builder.setMessage(R.string.contact_permission_dialog_message);
            builder.setTitle(R.string.contacts_permission);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.show();
        }
    }

    /**
     * Forces the done item's icon to full opacity (alpha 255 on the 0 to 255 scale). The item is
     * looked up by id and skipped when the toolbar's menu does not contain it.
     */
    private void updateDoneIconAlpha() {
        Menu menu = toolbar.getMenu();
        if (menu != null) {
            MenuItem doneItem = menu.findItem(R.id.rp_picker_done_item);
            if (doneItem != null) {
                doneItem.getIcon().setAlpha(255);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment as contributing options-menu items to its host before any view
        // exists.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the parent, since the dialog fragment attaches the
        // returned view itself.
        View v = inflater.inflate(R.layout.local_contact_details_add, container, false);
        // The parameter named container is the parent ViewGroup, so the field has to be reached
        // through this; the field is the layout's content column that onViewCreated fills.
        this.container = v.findViewById(R.id.content);
        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_local_contact_title);
        updateDoneIconAlpha();

        // The save path runs on every menu item click, since the item id is not checked. With a
        // first name, the contact JSON built by the model is stored. The target fragment, if any,
        // is then called directly with its request code, result code 0 and an empty Intent, and
        // the dialog closes. Otherwise a toast asks for a name and the dialog stays open with its
        // edits intact.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Saving only needs a non-empty firstName. It is set by the loaded contact or by
                // the first-name watcher on any edit.
                if (!TextUtils.isEmpty(contact.firstName)) {
                    // getContactJson is read only at this moment, so every edit made through the
                    // listeners up to the click is included.
                    ContactsManager.addPrivateContact(EvrizoApplication.getInstance(), contact.getContactJson());
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, new Intent());
                    }
                    dismiss();
                } else {
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.please_add_a_name, Toast.LENGTH_SHORT);
                }
                // Returning false reports the click as unhandled to the toolbar; the save has
                // already run or been refused either way.
                return false;
            }
        });
        // Navigation closes without saving and without calling the target fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Runs after onViewCreated, so the model already holds any loaded data and any "number"
     * argument when the permission check reads it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog; then there is no window to
        // animate and the permission check is skipped too.
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);

        // getArguments is assumed non-null here and in onViewCreated. onViewCreated uses the same
        // non-empty "lookup" test to decide whether the model was loaded from an existing contact.
        if (getArguments().containsKey("lookup") && !TextUtils.isEmpty(getArguments().getString("lookup"))) {
            showPermissionDialog();
        }
    }

    /**
     * Builds the whole form in a fixed order: contact-type spinner, model creation from the
     * arguments, an optional prefilled number, contact fields, address fields, one row per phone
     * number, then the add-number button. Keep the button last, because the add handler inserts
     * rows relative to the final child.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflated with a null parent, so the row gets the container's default layout params from
        // addView rather than from its XML root.
        RelativeLayout typeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.addedit_privatecontact_type, null);
        Spinner typeSpinner = typeLayout.findViewById(R.id.type_spinner);
        ContactType[] items;
        // With the contact-status feature off, only NORMAL and FAVORITE are offered. They are the
        // first two constants, so spinner position equals enum ordinal either way, which the later
        // ordinal < getCount checks rely on. With two items, VIP (ordinal 2) and BLOCKED (ordinal
        // 3) fail that check and are never selected.
        if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureContactStatus, false)) {
            List<ContactType> list = new ArrayList<>();
            list.add(ContactType.NORMAL);
            list.add(ContactType.FAVORITE);
            items = new ContactType[list.size()];
            list.toArray(items);
        } else {
            items = ContactType.values();
        }
        typeSpinner.setAdapter(new ContactTypeAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, items));
        container.addView(typeLayout);
        // Maps the chosen type onto the model. FAVORITE and NORMAL clear contactStatus and set
        // favorite to true or false. VIP and BLOCKED set contactStatus to the matching
        // ContactsManager status name and leave favorite as it was.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ContactType selectedItem = (ContactType) typeSpinner.getItemAtPosition(i);
                switch (selectedItem) {
                    case BLOCKED:
                        contact.contactStatus = ContactsManager.ContactStatus.BLOCKED.name();
                        break;
                    case FAVORITE:
                        contact.contactStatus = null;
                        contact.favorite = true;
                        break;
                    case NORMAL:
                        contact.contactStatus = null;
                        contact.favorite = false;
                        break;
                    case VIP:
                        contact.contactStatus = ContactsManager.ContactStatus.VIP.name();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A non-empty "lookup" argument edits an existing contact: the model is built from it,
        // with "lookupUri" parsed into a Uri only when that argument is present.
        if (getArguments().containsKey("lookup") && !TextUtils.isEmpty(getArguments().getString("lookup"))) {

            Uri lookupUri = null;
            if (getArguments().getString("lookupUri", null) != null) {
                lookupUri = Uri.parse(getArguments().getString("lookupUri", null));
            }
            contact = new ContactEditModel(getActivity(), getArguments().getString("lookup"), lookupUri);

            // An explicit "private_contact_type" wins. A null or unknown string maps to NORMAL
            // through getFromString, and a type beyond the spinner's items leaves the selection
            // unchanged.
            if (getArguments().containsKey("private_contact_type")) {
                ContactType type = ContactType.getFromString(getArguments().getString("private_contact_type"));
                if (type.ordinal() < typeSpinner.getCount()) {
                    typeSpinner.setSelection(type.ordinal());
                }
            } else {
                // Without an explicit type the spinner follows the loaded status when the spinner
                // offers it, and the loaded favorite flag otherwise.
                ContactType statusType = ContactType.getFromString(contact.contactStatus);
                // For example, a loaded BLOCKED status with the feature off gives ordinal 3, which
                // is not below the count of 2, so the favorite flag picks position 1 or 0 instead.
                if (statusType != ContactType.NORMAL && statusType.ordinal() < typeSpinner.getCount()) {
                    typeSpinner.setSelection(statusType.ordinal());
                } else if (contact.favorite) {
                    typeSpinner.setSelection(ContactType.FAVORITE.ordinal());
                } else {
                    typeSpinner.setSelection(ContactType.NORMAL.ordinal());
                }
            }
        } else {
            // New contact: an empty model whose type comes from the arguments. A missing
            // "private_contact_type" gives a null string, which getFromString maps to NORMAL.
            contact = new ContactEditModel();
            ContactType type = ContactType.getFromString(getArguments().getString("private_contact_type"));
            if (type.ordinal() < typeSpinner.getCount()) {
                typeSpinner.setSelection(type.ordinal());
            }
            // Only favorite is preset here, not contactStatus. VIP and BLOCKED fall through to the
            // default and set favorite to true.
            switch (type) {
                case FAVORITE:
                    contact.favorite = true;
                    break;
                case NORMAL:
                    contact.favorite = false;
                    break;
                default:
                    contact.favorite = true;
                    break;
            }
        }

        // A "number" argument adds one entry with an empty type to the model's phone list before
        // the rows are built, so it gets its own row below. A JSONException from putOpt skips the
        // add, leaving the list unchanged.
        if (getArguments().containsKey("number")) {
            try {
                JSONObject phone = new JSONObject();
                // Stored already run through DateFormatter.formatNumber; the row formats it again
                // when it fills the number field.
                phone.putOpt("phoneNumber", DateFormatter.formatNumber(getArguments().getString("number")));
                phone.putOpt("type", "");
                contact.phoneNumbers.add(phone);
            } catch (JSONException e) {

            }
        }

        // Section headers are TextViews inflated from one shared layout with no parent and then
        // given their text.
        TextView sectionHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.section_header_layout, null);
        sectionHeader.setText(getString(R.string.add_local_contact_section_header_contact_information));
        container.addView(sectionHeader);

        // Each text field is created in code, shows the model's current value, and gets a watcher
        // that copies the whole text back into the model after every change. setText runs before
        // the watcher is added, so filling in the loaded value does not write it back.
        EditText firstName = new EditText(getActivity());
        firstName.setBackgroundColor(Color.TRANSPARENT);
        firstName.setText(contact.firstName);
        firstName.setSingleLine(true);
        firstName.setHint(getString(R.string.add_local_contact_first_name));
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This is the value the save handler checks; clearing the field empties it and
                // blocks saving until a name is typed again.
                contact.firstName = editable.toString();
            }
        });

        EditText lastName = new EditText(getActivity());
        lastName.setText(contact.lastName);
        lastName.setBackgroundColor(Color.TRANSPARENT);
        lastName.setSingleLine(true);
        lastName.setHint(getString(R.string.add_local_contact_last_name));
        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.lastName = editable.toString();
            }
        });

        EditText organisation = new EditText(getActivity());
        organisation.setText(contact.organisation);
        organisation.setBackgroundColor(Color.TRANSPARENT);
        organisation.setSingleLine(true);
        organisation.setHint(getString(R.string.add_local_contact_organisation));
        organisation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.organisation = editable.toString();
            }
        });

        EditText department = new EditText(getActivity());
        department.setText(contact.department);
        department.setBackgroundColor(Color.TRANSPARENT);
        department.setSingleLine(true);
        department.setHint(getString(R.string.add_local_contact_department));
        department.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.department = editable.toString();
            }
        });

        EditText email = new EditText(getActivity());
        email.setHint(getString(R.string.detail_email_title));
        email.setBackgroundColor(Color.TRANSPARENT);
        email.setSingleLine(true);
        email.setHint(getString(R.string.detail_email_title));
        email.setText(contact.email);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.email = editable.toString();
            }
        });

        // The contact fields are appended below their header in this order; the fields above were
        // only configured until now.
        container.addView(firstName);
        container.addView(lastName);
        container.addView(organisation);
        container.addView(department);
        container.addView(email);

        TextView streetHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.section_header_layout, null);
        streetHeader.setText(getString(R.string.add_local_contact_section_header_address));
        container.addView(streetHeader);

        // The address fields follow the same pattern: each shows its model value, its watcher
        // writes every edit back to the matching model field, and it is appended right after its
        // watcher is set.
        EditText street = new EditText(getActivity());
        street.setHint(getString(R.string.add_local_contact_street));
        street.setBackgroundColor(Color.TRANSPARENT);
        street.setSingleLine(true);
        street.setText(contact.street);
        street.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.street = editable.toString();
            }
        });
        container.addView(street);
        EditText postalCode = new EditText(getActivity());
        postalCode.setHint(getString(R.string.add_local_contact_postal_code));
        postalCode.setBackgroundColor(Color.TRANSPARENT);
        postalCode.setSingleLine(true);
        postalCode.setText(contact.postalCode);
        postalCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.postalCode = editable.toString();
            }
        });
        container.addView(postalCode);

        EditText city = new EditText(getActivity());
        city.setHint(getString(R.string.add_local_contact_city));
        city.setBackgroundColor(Color.TRANSPARENT);
        city.setSingleLine(true);
        city.setText(contact.city);
        city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.city = editable.toString();
            }
        });
        container.addView(city);

        EditText country = new EditText(getActivity());
        country.setHint(getString(R.string.add_local_contact_country));
        country.setBackgroundColor(Color.TRANSPARENT);
        country.setSingleLine(true);
        country.setText(contact.country);
        country.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                contact.country = editable.toString();
            }
        });
        container.addView(country);

        // The numbers header comes before the phone rows and the add button, so inserting new rows
        // just above the button keeps them all under it.
        TextView numberHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.section_header_layout, null);
        numberHeader.setText(getString(R.string.add_local_contact_section_header_numbers));
        container.addView(numberHeader);

        // Builds rows for numbers already in the model, whether loaded or from the "number"
        // argument. Each row's listeners hold that row's own JSONObject, the same instance stored
        // in contact.phoneNumbers, so edits change the list entry in place and the save handler
        // sees them.
        preferredRadioButtons = new ArrayList<>();
        if (contact.phoneNumbers.size() > 0) {
            for (JSONObject phoneNumber : contact.phoneNumbers) {
                try {
                    // If getString finds no "phoneNumber" or "type" key it throws, and the outer
                    // catch skips the rest of this row. The entry then stays in the model without
                    // a visible row.
                    final View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.addedit_privatecontact_phonenumber_row, null);

                    ((EditText) rowView.findViewById(R.id.number)).setText(DateFormatter.formatNumber(phoneNumber.getString("phoneNumber")));
                    ((EditText) rowView.findViewById(R.id.number)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        // Stores the raw typed text, not the formatted form shown at load time.
                        @Override
                        public void afterTextChanged(Editable editable) {
                            try {
                                phoneNumber.put("phoneNumber", editable.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Spinner spinner = rowView.findViewById(R.id.type_spinner);
                    // The adapter items are PhoneType.values() in order, so a spinner position
                    // indexes that array directly in both the listener and the selection loop
                    // below.
                    PhoneTypeAdapter adapter = new PhoneTypeAdapter(getActivity(), android.R.layout.simple_spinner_item, ContactEditModel.PhoneType.values());
                    spinner.setAdapter(adapter);
                    // Each selection stores the chosen PhoneType constant name in the row's "type"
                    // key, the same form the loop below matches against.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                            try {
                                phoneNumber.put("type", ContactEditModel.PhoneType.values()[position].name());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // Selects the position whose constant name equals the stored type; an empty or
                    // unmatched type leaves the spinner at its default position.
                    for (int position = 0; position < ContactEditModel.PhoneType.values().length; position++) {
                        if (ContactEditModel.PhoneType.values()[position].name().equals(phoneNumber.getString("type"))) {
                            spinner.setSelection(position, true);
                        }
                    }

                    // Removing a row deletes its JSONObject from the model's list and its view
                    // from the form, so the number is not saved.
                    rowView.findViewById(R.id.remove_number).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            contact.phoneNumbers.remove(phoneNumber);
                            container.removeView(rowView);
                        }
                    });

                    // The stored flag is applied before the change listener is attached below, so
                    // setting it here writes nothing back into the JSON. An absent key leaves the
                    // button as the layout defines it.
                    if (phoneNumber.has("preferredNumber")) {
                        if (phoneNumber.getBoolean("preferredNumber")) {
                            ((RadioButton) rowView.findViewById(R.id.prefered_number_radio_button)).setChecked(true);
                        } else {
                            ((RadioButton) rowView.findViewById(R.id.prefered_number_radio_button)).setChecked(false);
                        }
                    }

                    // The radio buttons sit in separate rows, so they are kept exclusive by hand
                    preferredRadioButtons.add(((RadioButton) rowView.findViewById(R.id.prefered_number_radio_button)));
                    // Clicking one button unchecks every button in the list and then rechecks the
                    // clicked one. Each uncheck fires that row's change listener, which writes
                    // false into that row's object; the clicked row's object gets true.
                    rowView.findViewById(R.id.prefered_number_radio_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (RadioButton b : preferredRadioButtons) {
                                b.setChecked(false);
                            }
                            ((RadioButton) view).setChecked(true);
                        }
                    });
                    ((RadioButton) rowView.findViewById(R.id.prefered_number_radio_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        // Keeps this row's "preferredNumber" key in step with its button; a
                        // JSONException here is ignored.
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            try {
                                phoneNumber.put("preferredNumber", b);
                            } catch (JSONException e) {
                            }
                        }
                    });

                    container.addView(rowView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The add button is appended after all existing phone rows and must stay the container's
        // last child for the insertion index used in its click handler.
        Button addNumberButton = new Button(getActivity());
        addNumberButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_plus, 0, 0, 0);
        addNumberButton.setText(R.string.add_phone_number);
        // Each click appends a fresh entry with an empty number and type to the model, then builds
        // a row wired like the loaded ones but bound to the new object, with no stored type or
        // preferred flag to restore. For example, with 20 children and the button at index 19, the
        // row is inserted at index 19 and the button moves to 20.
        addNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final JSONObject newPhoneObject = new JSONObject();
                    newPhoneObject.putOpt("phoneNumber", "");
                    newPhoneObject.putOpt("type", "");
                    contact.phoneNumbers.add(newPhoneObject);


                    final View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.addedit_privatecontact_phonenumber_row, null);

                    ((EditText) rowView.findViewById(R.id.number)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            try {
                                newPhoneObject.put("phoneNumber", editable.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((Spinner) rowView.findViewById(R.id.type_spinner)).setAdapter(new PhoneTypeAdapter(getActivity(), android.R.layout.simple_spinner_item, ContactEditModel.PhoneType.values()));
                    ((Spinner) rowView.findViewById(R.id.type_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                            try {
                                newPhoneObject.put("type", ContactEditModel.PhoneType.values()[position].name());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    rowView.findViewById(R.id.remove_number).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            contact.phoneNumbers.remove(newPhoneObject);
                            container.removeView(rowView);
                        }
                    });

                    // The new row's button joins the same list, so exclusivity covers loaded and
                    // added rows alike.
                    preferredRadioButtons.add(((RadioButton) rowView.findViewById(R.id.prefered_number_radio_button)));
                    rowView.findViewById(R.id.prefered_number_radio_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (RadioButton b : preferredRadioButtons) {
                                b.setChecked(false);
                            }
                            ((RadioButton) view).setChecked(true);
                        }
                    });
                    ((RadioButton) rowView.findViewById(R.id.prefered_number_radio_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            try {
                                newPhoneObject.put("preferredNumber", b);
                            } catch (JSONException e) {
                            }
                        }
                    });

                    // Insert the new row just above the add button
                    container.addView(rowView, container.getChildCount() - 1);
                    // Focus moves to the new number field, so typing goes straight into the added
                    // row.
                    rowView.findViewById(R.id.number).requestFocus();
                } catch (JSONException e) {

                }
            }
        });
        container.addView(addNumberButton);
    }

    /**
     * Spinner adapter for phone types. Both the closed view and the drop-down view show each
     * type's getLabel text in the same item layout and reuse convertView when one is given. The
     * layout id passed to the constructor is not used by these overrides.
     */
    private class PhoneTypeAdapter extends ArrayAdapter<ContactEditModel.PhoneType> {

        public PhoneTypeAdapter(@NonNull Context context, int resource, @NonNull ContactEditModel.PhoneType[] items) {
            super(context, resource, items);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.private_contact_type_spinner_item, null);
            }

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getLabel(getContext()));
            return convertView;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.private_contact_type_spinner_item, null);
            }

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getLabel(getContext()));
            return convertView;
        }

    }

    /**
     * Spinner adapter for contact types that adds a per-type icon to the label and tints it with
     * the modal text colour; getView and getDropDownView render the same way. Every constant has a
     * case in the switch, so a recycled view always gets the icon of its current item.
     */
    private class ContactTypeAdapter extends ArrayAdapter<ContactType> {


        public ContactTypeAdapter(@NonNull Context context, int resource, @NonNull ContactType[] items) {
            super(context, resource, items);
        }

        @SuppressLint("ResourceType")
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.private_contact_type_spinner_item, null);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position).getLabel(getContext()));

            switch (getItem(position)) {
                case BLOCKED:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_block, 0, 0, 0);
                    break;
                case FAVORITE:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_star, 0, 0, 0);
                    break;
                case NORMAL:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_star_hollow, 0, 0, 0);
                    break;
                case VIP:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_heart, 0, 0, 0);
                    break;
            }

            // Tinting runs after the icon is set on every bind, so the drawable just assigned is
            // the one coloured.
            UiUtils.tintCompoundDrawables(textView, R.color.modals_text_color);

            return convertView;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.private_contact_type_spinner_item, null);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position).getLabel(getContext()));

            switch (getItem(position)) {
                case BLOCKED:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_block, 0, 0, 0);
                    break;
                case FAVORITE:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_star, 0, 0, 0);
                    break;
                case NORMAL:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_star_hollow, 0, 0, 0);
                    break;
                case VIP:
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_heart, 0, 0, 0);
                    break;
            }

            UiUtils.tintCompoundDrawables(textView, R.color.modals_text_color);


            return convertView;
        }

    }

    /**
     * Contact categories offered by the type spinner. The declaration order matters: ordinals are
     * used as spinner positions, and the reduced list NORMAL, FAVORITE must stay a prefix of
     * values().
     */
    public enum ContactType {
        NORMAL, FAVORITE, VIP, BLOCKED;

        /**
         * Matches the constant names ignoring case, so "vip" gives VIP; null or any unmatched
         * string returns NORMAL.
         */
        public static ContactType getFromString(String type) {
            if (NORMAL.name().equalsIgnoreCase(type)) {
                return NORMAL;
            } else if (FAVORITE.name().equalsIgnoreCase(type)) {
                return FAVORITE;
            } else if (BLOCKED.name().equalsIgnoreCase(type)) {
                return BLOCKED;
            } else if (VIP.name().equalsIgnoreCase(type)) {
                return VIP;
            }

            return NORMAL;
        }

        /**
         * Resolves the localized label for the given type, with one string resource per constant.
         */
        public String getLabel(Context context, ContactType type) {
            switch (type) {
                case BLOCKED:
                    return context.getString(R.string.add_local_contact_blocked);
                case FAVORITE:
                    return context.getString(R.string.add_local_contact_favorite);
                case NORMAL:
                    return context.getString(R.string.add_local_contact_contact);
                case VIP:
                    return context.getString(R.string.add_local_contact_vip);
            }
            return "";
        }

        /**
         * Label of this constant, used by ContactTypeAdapter for both of its views.
         */
        public String getLabel(Context context) {
            return getLabel(context, this);
        }
    }

}
