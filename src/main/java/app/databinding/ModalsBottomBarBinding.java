/*
 * Wraps the root of the modal bottom bar layout; as a LayoutOnlyBinding it binds nothing.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of modals_bottom_bar.xml.
 */
public class ModalsBottomBarBinding extends LayoutOnlyBinding {

    public ModalsBottomBarBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
