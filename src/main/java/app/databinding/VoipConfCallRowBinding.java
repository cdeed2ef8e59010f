/*
 * Binds the voip_conf_call_row layout; it declares no views or variables of its own and only
 * passes the component and root upward.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of voip_conf_call_row.xml.
 */
public class VoipConfCallRowBinding extends LayoutOnlyBinding {

    public VoipConfCallRowBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
