/*
 * Wraps one search result row on the call screen, showing a contact's name and preferred number.
 * Setting the contact rewrites both texts and replaces the row's click listener in one synchronous
 * pass, so the row calls the contact it currently shows.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;

/**
 * Binding of voip_search_row.xml, one contact of the call screen's contact search: name and
 * number; tapping the row calls the contact.
 */
public class ContactItemBinding2 extends ViewDataBinding {
    @NonNull public final TextView contactName;
    @NonNull public final TextView contactNumber;
    @Nullable private ContactDTO contact;

    public ContactItemBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        contactName = root.findViewById(R.id.contact_name);
        contactNumber = root.findViewById(R.id.contact_number);
        setRootTag(root);
    }

    @NonNull
    public static ContactItemBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return new ContactItemBinding2(null, inflater.inflate(R.layout.voip_search_row, parent, attachToParent));
    }

    public void setContact(@Nullable ContactDTO contact) {
        this.contact = contact;
        // Binds immediately; this is also what installs the click listener, so a row whose contact
        // was never set has none.
        executeBindings();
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
        return false;
    }

    @Override
    public void invalidateAll() {
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        contactName.setText(contact != null ? contact.getFullName() : null);
        contactNumber.setText(contact != null ? contact.getPreferredNumber() : null);
        // A row calls its contact: the call that the call screen's "add call" searched for.
        final ContactDTO shown = contact;
        // A null contact removes the listener, so an emptied row ignores taps instead of placing a
        // call with no number.
        getRoot().setOnClickListener(shown == null ? null
                : v -> CallManager2.getInstance().placeCall(shown.getPreferredNumber(), v.getContext(), shown.getId(), shown));
    }
}
