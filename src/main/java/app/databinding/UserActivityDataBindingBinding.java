/*
 * Binds the user_activity_data_binding layout; it declares no views or variables of its own and
 * only hands the component and root to LayoutOnlyBinding.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of user_activity_data_binding.xml.
 */
public class UserActivityDataBindingBinding extends LayoutOnlyBinding {

    public UserActivityDataBindingBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
