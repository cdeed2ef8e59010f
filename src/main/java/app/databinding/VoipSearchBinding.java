/*
 * Binds the voip_search layout; it declares no views or variables of its own and only passes the
 * component and root upward.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of voip_search.xml.
 */
public class VoipSearchBinding extends LayoutOnlyBinding {

    public VoipSearchBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
