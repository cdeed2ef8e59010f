/*
 * Wraps the contact list's section header row, which has no variables, adding only an inflate
 * factory to LayoutOnlyBinding's empty binding.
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
 * Binding of list_header.xml, a section header of the contact list. The layout has no variables.
 */
public class HeaderItemBinding extends LayoutOnlyBinding {

    public HeaderItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }

    @NonNull
    public static HeaderItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.list_header, parent, attachToParent);
        if (attachToParent) {
            // With attachToParent true, the inflater hands back the parent, so the new header is
            // taken as the parent's last child: index 5 when the parent then has 6 children.
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new HeaderItemBinding(null, root);
    }
}
