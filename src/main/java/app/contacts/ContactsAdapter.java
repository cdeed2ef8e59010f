package app.contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.databinding.ContactItemBinding;
import app.databinding.FooterItemBinding;
import app.databinding.HeaderItemBinding;
import app.databinding.PermissionItemBinding;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

/*
 * An adapter that displays contact items in a RecyclerView.
 *
 * - It shows header, footer and permission request views for the items of those types,
 * and appends a dummy footer item to every update.
 * - It receives contact updates as an observer and applies them to the internal list using
 * DiffUtil, so the list will update smoothly and efficiently.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> implements Observer<ContactsDTO> {

    /**
     * Clicking anywhere on the permission row asks the listener to request permission.
     */
    private class PermissionViewHolder extends ContactViewHolder {
        public PermissionViewHolder(@NonNull View itemView) {
            super(itemView);
            // Notify the listener when the permission layout is clicked
            itemView.setOnClickListener(v -> permissionListener.onPermissionRequested());
        }
    }

    private static class HeaderViewHolder extends ContactViewHolder {
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void setHeaderText(String headerText) {
            TextView header = itemView.findViewById(R.id.TextView01);
            header.setText(headerText);
        }
    }

    private static class FooterViewHolder extends ContactViewHolder {
        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * These must differ from the default type returned by super.getItemViewType, which is 0 and is
     * used for ordinary contact rows.
     */
    private final int TYPE_HEADER = 1;
    private final int TYPE_FOOTER = 2;
    private final int TYPE_PERMISSION = 3;

    private final LayoutInflater inflater;
    private final List<ContactDTO> contacts;

    private RecyclerView recyclerView;

    private final PermissionListener permissionListener;

    public interface PermissionListener {
        void onPermissionRequested();
    }

    public ContactsAdapter(Context context, PermissionListener permissionListener) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = new ArrayList<>();
        this.permissionListener = permissionListener;
    }

    /**
     * The footer is always the last item and always has id "footer", so the diff treats it as the
     * same item across updates. After any update the list holds at least that footer.
     */
    private void updateContacts(List<ContactDTO> data) {

        int oldCount = getItemCount();
        int scrollPosition = 0;

        // Update the absolute position for restoring
        if (recyclerView != null) {
            // The position is read before the list changes and restored afterwards. This requires
            // a LinearLayoutManager.
            scrollPosition = ((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager()))
                    .findFirstVisibleItemPosition();
        }

        // On the first load there is nothing to diff against, so the data is added directly and a
        // full refresh is done.
        if (getItemCount() == 0) {
            // We add the data directly
            contacts.addAll(data);
            // And add the dummy footer item.
            ContactDTO footerItem = new ContactDTO();
            footerItem.setId("footer");
            footerItem.setType("footer");
            contacts.add(footerItem);
            notifyDataSetChanged();
        } else {

            ContactDTO footerItem = new ContactDTO();
            footerItem.setId("footer");
            footerItem.setType("footer");
            // Appends to the caller's list, so data must be mutable, and it then becomes the
            // adapter's content.
            data.add(footerItem);

            // The diff is computed synchronously over the current list, so contacts is replaced
            // only after calculateDiff and dispatch return.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContactsDiffCallback(contacts, data));
            diffResult.dispatchUpdatesTo(this);
            contacts.clear();
            contacts.addAll(data);
        }
        if (recyclerView != null) {
            // Scroll to the absolute state position if present and if there is enough items.
            if (scrollPosition < getItemCount()) {
                recyclerView.scrollToPosition(scrollPosition);
            } else if (getItemCount() > 0 && oldCount != getItemCount()) {
                // The adapter has fewer items loaded, so we can't scroll to the stored position.
                // Scroll at least to the top.
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * The type comes from the contact's type string. Any other value is an ordinary contact row.
     */
    @Override
    public int getItemViewType(int position) {

        switch (contacts.get(position).getType()) {
            case "header":
                return TYPE_HEADER;
            case "footer":
                return TYPE_FOOTER;
            case "permission_layout":
                return TYPE_PERMISSION;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER || getItemViewType(position) == TYPE_HEADER
                || getItemViewType(position) == TYPE_PERMISSION) {
            // A header with id "header_one" gets the service-contacts title with the vendor name.
            // Any other header gets the plain contacts title.
            if (getItemViewType(position) == TYPE_HEADER) {
                ((HeaderViewHolder) holder).setHeaderText("header_one".equals(contacts.get(position).getId()) ?
                        inflater.getContext().getString(R.string.contacts_list_service_contacts,
                                inflater.getContext().getResources().getString(R.string.vendor)) :
                        inflater.getContext().getString(R.string.contacts_list_contacts));
            }
            // Nothing else to do since those views are static.
            return;
        }
        holder.bind(contacts.get(position));
    }

    /*
     * This method will be called with empty payload list when notifyDataSetChanged()
     * is called.
     *
     * Otherwise it will get notified with bundle objects, that contain information
     * about which part of the item should be updated.
     */
    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position, @NonNull List<Object> payloads) {

        // Only the last payload, which holds the newest contact, is read. A bundle without
        // "contactObj" rebinds nothing.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Bundle contactBundle = (Bundle) payloads.get(payloads.size() - 1);

            if (contactBundle.containsKey("contactObj")) {
                holder.bind((ContactDTO) contactBundle.getParcelable("contactObj"));
            }
        }
    }


    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Header, footer and permission rows never reach bind(), so they get holders without a
        // contact binding.
        if (viewType == TYPE_FOOTER) {
            // Use the correct binding depending on the actual view type
            FooterItemBinding binding = FooterItemBinding.inflate(inflater, parent, false);
            // The binding is never updated
            return new FooterViewHolder(binding.getRoot());
        }
        else if (viewType == TYPE_HEADER) {
            HeaderItemBinding binding = HeaderItemBinding.inflate(inflater, parent, false);
            return new HeaderViewHolder(binding.getRoot());
        }
        else if (viewType == TYPE_PERMISSION) {
            PermissionItemBinding binding = PermissionItemBinding.inflate(inflater, parent, false);
            return new PermissionViewHolder(binding.getRoot());
        }

        ContactItemBinding binding = ContactItemBinding.inflate(inflater, parent, false);
       return new ContactViewHolder(binding);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The reference is kept so updateContacts can save and restore the scroll position.
        super.onAttachedToRecyclerView(recyclerView);
        // Keep this recycler view reference
        this.recyclerView = recyclerView;
    }

    /**
     * onError, onSubscribe and onComplete have empty bodies. Only onNext delivers data.
     */
    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onNext(ContactsDTO contactsDTO) {
        // The list is passed on as is, and updateContacts appends the footer to it.
        updateContacts(contactsDTO.getContact());
    }
}
