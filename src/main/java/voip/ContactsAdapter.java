/*
 * Feeds a RecyclerView of contact rows from a reactive stream. Each onNext swaps in the contact
 * list of the received ContactsDTO and redraws everything, and each row is a ContactViewHolder
 * bound to one ContactDTO by position.
 */
package voip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactsDTO;

import java.util.ArrayList;
import java.util.List;

import databinding.ContactItemBinding2;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

/**
 * Lists contacts delivered through Observer. Subscription, error and completion are ignored, so
 * the last loaded list stays shown.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> implements Observer<ContactsDTO> {

    private final LayoutInflater inflater;
    /**
     * Package-visible and starts empty, so the list shows no rows before the first onNext.
     */
    List<ContactDTO> contacts = new ArrayList<>();

    public ContactsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onNext(ContactsDTO contactsList) {
        // The whole list is replaced and notifyDataSetChanged redraws all rows, since no per-item
        // change is computed.
        this.contacts = contactsList.getContact();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        holder.bind(contacts.get(position));
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new ContactViewHolder(ContactItemBinding2.inflate(inflater, parent, false));
    }
}
