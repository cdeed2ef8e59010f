/*
 * Compares the adapter's current contact list with an incoming one for DiffUtil. Rows match by id;
 * contents match by equals, except headers, which match by type and id alone. A changed contact
 * row yields a Bundle holding the new contact under contactObj, which the adapter's payload bind
 * passes to the holder. Null lists and out-of-range positions count as missing items instead of
 * throwing.
 */
package app.contacts;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;

import java.util.List;

public class ContactsDiffCallback extends DiffUtil.Callback {

    private List<ContactDTO> oldList;
    private List<ContactDTO> newList;

    public ContactsDiffCallback(List<ContactDTO> oldList, List<ContactDTO> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    /**
     * Two headers with the same id always count as unchanged, so header rows are not rebound for
     * other field changes. Everything else uses equals, and a null old item never matches.
     */
    private boolean contentsMatch(@Nullable ContactDTO oldContactData, @Nullable ContactDTO newContactData) {
        if (oldContactData != null && newContactData != null
                && TextUtils.equals(oldContactData.getType(), "header")
                && TextUtils.equals(newContactData.getType(), "header")
                && TextUtils.equals(oldContactData.getId(), newContactData.getId())
        ) {
            return true;
        }

        return oldContactData != null && oldContactData.equals(newContactData);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ContactDTO newContactData = newList != null && newItemPosition < newList.size() ? newList.get(newItemPosition) : null;
        ContactDTO oldContactData = oldList != null && oldItemPosition < oldList.size() ? oldList.get(oldItemPosition) : null;
        return contentsMatch(oldContactData, newContactData);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ContactDTO newContact = newList != null && newItemPosition < newList.size() ? newList.get(newItemPosition) : null;
        ContactDTO oldContact = oldList != null && oldItemPosition < oldList.size() ? oldList.get(oldItemPosition) : null;
        // Ids are compared with TextUtils.equals, so two items that both have null ids count as
        // the same item.
        return newContact != null && oldContact != null && TextUtils.equals(newContact.getId(), oldContact.getId());
    }

    @Override
    public int getOldListSize() {
        return oldList != null ? oldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newList != null ? newList.size() : 0;
    }

    /**
     * Returns null when the bundle stays empty; DiffUtil then reports the change without a
     * payload, and the adapter rebinds the row fully. Header and footer rows never get a payload.
     */
    @Override
    public @Nullable Object getChangePayload(int oldItemPosition, int newItemPosition) {

        ContactDTO newContactData = newList != null && newItemPosition < newList.size() ? newList.get(newItemPosition) : null;
        ContactDTO oldContactData = oldList != null && oldItemPosition < oldList.size() ? oldList.get(oldItemPosition) : null;
        Bundle update = new Bundle();

        if (newContactData != null && oldContactData != null) {
            if (!newContactData.getType().equals("footer") &&
                    !newContactData.getType().equals("header") &&
                    !contentsMatch(oldContactData, newContactData)) {
                update.putParcelable("contactObj", newContactData);
            }
        }
        else if (newContactData != null) {
           // With no old item, only a contact that is neither header nor footer is put in the
           // bundle.
           if (!newContactData.getType().equals("footer") &&
                !newContactData.getType().equals("header")) {
                update.putParcelable("contactObj", newContactData);
           }
        }

        if (update.size() == 0)
            return null;
        else return update;
    }
}
