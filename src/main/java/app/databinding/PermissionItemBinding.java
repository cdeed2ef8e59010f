/*
 * Wraps the contact list's row that asks for address book access, which has no variables, adding
 * only an inflate factory to LayoutOnlyBinding's empty binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.evrizo.mobile.android.R;

/**
 * Binding of contacts_list_permission_item.xml, the contact list's row that asks for the address book permission. The layout has no variables.
 */
public class PermissionItemBinding extends LayoutOnlyBinding {

    public PermissionItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }

    @NonNull
    public static PermissionItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.contacts_list_permission_item, parent, attachToParent);
        if (attachToParent) {
            // Attaching makes the inflater return the parent, so the row is taken back as the
            // parent's last child to root the binding.
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new PermissionItemBinding(null, root);
    }
}
