/*
 * Binds the voip_actionbar layout; it declares no views or variables of its own and only passes
 * the component and root upward.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of voip_actionbar.xml.
 */
public class VoipActionbarBinding extends LayoutOnlyBinding {

    public VoipActionbarBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
