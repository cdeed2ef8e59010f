/*
 * Holds one contact row and passes its contact to the row's data binding.
 */
package voip;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;

import databinding.ContactItemBinding2;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    private final ContactItemBinding2 binding;

    public ContactViewHolder(ContactItemBinding2 binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    /**
     * The layout's binding expressions fill the row from the contact set here.
     */
    public void bind(ContactDTO contact) {
        this.binding.setContact(contact);
    }
}
