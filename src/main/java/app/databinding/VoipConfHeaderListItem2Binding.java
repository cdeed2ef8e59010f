/*
 * Binds the voip_conf_header_list_item_2 layout; it declares no views or variables of its own and
 * only passes the component and root upward.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of voip_conf_header_list_item_2.xml.
 */
public class VoipConfHeaderListItem2Binding extends LayoutOnlyBinding {

    public VoipConfHeaderListItem2Binding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
