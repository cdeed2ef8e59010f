/*
 * Shows one contact row from three inputs: the contact, its vcard and the holder that supplies the
 * presence text, icon and tap action. Each setter stores its value and then calls invalidateAll.
 * bindViews fills the views from the stored contact and holder only; the vcard is kept but not
 * read there. The status line and the tap need both the contact and the holder, and they are
 * cleared when either is missing.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;

import app.contacts.ContactViewHolder;

/**
 * Binding of contacts_list_item_rx2.xml, one contact row: avatar, name, and the presence line
 * (activity or company, end time, presence icon) that the holder works out. A tap opens the
 * contact through the holder.
 */
public class ContactItemBinding extends VariableBinding {
    @NonNull public final ImageView avatar;
    @NonNull public final TextView contactName;
    @NonNull public final TextView contactStatus;

    @Nullable protected ContactDTO mContact;
    @Nullable protected VcardDTO mVcard;
    @Nullable protected ContactViewHolder mHolder;

    public ContactItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        avatar = root.findViewById(R.id.avatar);
        contactName = root.findViewById(R.id.contact_name);
        contactStatus = root.findViewById(R.id.contact_status);
    }

    @NonNull
    public static ContactItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.contacts_list_item_rx2, parent, attachToParent);
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new ContactItemBinding(null, root);
    }

    @NonNull
    public static ContactItemBinding bind(@NonNull View view) {
        // Unlike the other bindings' bind methods, this one does not check its views, so a missing
        // id leaves that field null.
        return new ContactItemBinding(null, view);
    }

    @Nullable
    public ContactDTO getContact() {
        return mContact;
    }

    public void setContact(@Nullable ContactDTO contact) {
        mContact = contact;
        // Stores first, then invalidates, so the next bind sees the new contact; the same order
        // holds in the other two setters.
        invalidateAll();
    }

    @Nullable
    public VcardDTO getVcard() {
        return mVcard;
    }

    public void setVcard(@Nullable VcardDTO vcard) {
        mVcard = vcard;
        invalidateAll();
    }

    @Nullable
    public ContactViewHolder getHolder() {
        return mHolder;
    }

    public void setHolder(@Nullable ContactViewHolder holder) {
        mHolder = holder;
        invalidateAll();
    }

    @Override
    protected void bindViews() {
        final ContactViewHolder holder = mHolder;
        // The name is shown whenever a contact is set, even if no holder is set yet.
        contactName.setText(mContact != null ? mContact.getFullName() : null);
        if (mContact != null && holder != null) {
            // A null display name is dropped, so the line is just the end text. The two parts are
            // joined with no separator, so "Busy" and "X" give "BusyX".
            contactStatus.setText((holder.getDisplayName() != null ? holder.getDisplayName() : "") + holder.getPresenceEndText());
            contactStatus.setCompoundDrawablesWithIntrinsicBounds(holder.getPresenceIcon(), null, null, null);
            // The listener captures the holder of this pass, so a later setHolder takes effect
            // only once the views are bound again.
            getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.openContact();
                }
            });
        } else {
            // Text, icon and tap target are all cleared, so nothing from an earlier bind stays on
            // the row.
            contactStatus.setText(null);
            contactStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            getRoot().setOnClickListener(null);
        }
    }
}
