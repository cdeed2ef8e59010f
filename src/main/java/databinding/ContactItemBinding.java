/*
 * Wraps one contact row of a picker list, showing a contact's name and preferred number and
 * sending taps to the dialog. The text is written synchronously whenever the contact is set. The
 * click listener reads the contact and dialog fields at tap time, so the two setters can be called
 * in either order.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.rooms.ContactViewHolder;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.ui.fragments.AddEditCallDiversionDialog;

/**
 * Binding of pick_contact_list_item.xml, one contact of the diversion number picker: avatar, name and
 * number. A tap on the row hands the contact to the picker.
 */
public class ContactItemBinding extends ViewDataBinding {
    @NonNull public final ImageView avatar;
    @NonNull public final TextView contactName;
    @NonNull public final TextView contactNumber;
    @Nullable private ContactDTO contact;
    @Nullable private AddEditCallDiversionDialog fragment;
    @Nullable private ContactViewHolder viewHolder;

    public ContactItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        avatar = root.findViewById(R.id.avatar);
        contactName = root.findViewById(R.id.contact_name);
        contactNumber = root.findViewById(R.id.contact_number);
        // Set once here; because it reads the fields when tapped, a row reused for another contact
        // needs no new listener, and a tap before both fields are set does nothing.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null && contact != null) {
                    fragment.onContactClicked(contact);
                }
            }
        });
        setRootTag(root);
    }

    @NonNull
    public static ContactItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return new ContactItemBinding(null, inflater.inflate(R.layout.pick_contact_list_item, parent, attachToParent));
    }

    @Nullable
    public ContactDTO getContact() {
        return contact;
    }

    public void setContact(@Nullable ContactDTO contact) {
        this.contact = contact;
        // Binds at once, so the row's text matches the contact before this method returns.
        executeBindings();
    }

    @Nullable
    public AddEditCallDiversionDialog getFragment() {
        return fragment;
    }

    public void setFragment(@Nullable AddEditCallDiversionDialog fragment) {
        // No rebind here: only the click listener uses the dialog, and it reads this field when
        // tapped.
        this.fragment = fragment;
    }

    @Nullable
    public ContactViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(@Nullable ContactViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        // Every setter that changes the shown data binds immediately, so nothing is left pending.
        return false;
    }

    @Override
    public void invalidateAll() {
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // A null contact clears both texts, which resets a recycled row.
        contactName.setText(contact != null ? contact.getFullName() : null);
        contactNumber.setText(contact != null ? contact.getPreferredNumber() : null);
    }
}
