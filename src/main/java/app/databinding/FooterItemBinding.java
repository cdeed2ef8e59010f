/*
 * Wraps the inflated rounded footer row of the contact list; with no variables, it inherits
 * LayoutOnlyBinding's empty binding and adds only an inflate factory.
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
 * Binding of rounded_list_footer.xml, the rounded end of the contact list. The layout has no variables.
 */
public class FooterItemBinding extends LayoutOnlyBinding {

    public FooterItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }

    @NonNull
    public static FooterItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, the inflater returns the parent rather than the footer.
        View root = inflater.inflate(R.layout.rounded_list_footer, parent, attachToParent);
        if (attachToParent) {
            // The footer just added is the parent's last child, so it is taken back from there to
            // root the binding.
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new FooterItemBinding(null, root);
    }
}
