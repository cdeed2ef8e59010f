package app.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.evrizo.mobile.android.R;
import com.google.android.material.chip.ChipGroup;

/**
 * Binding of fragment_entry_chips.xml, the participant picker: toolbar, chosen chips, count and search field.
 */
public class FragmentEntryChipsBinding extends ViewDataBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final ScrollView chipScroll;
    @NonNull public final ChipGroup chipGroup;
    @NonNull public final TextView countText;
    @NonNull public final AutoCompleteTextView searchInput;

    public FragmentEntryChipsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        chipScroll = root.findViewById(R.id.chip_scroll);
        chipGroup = root.findViewById(R.id.chip_group);
        countText = root.findViewById(R.id.count_text);
        searchInput = root.findViewById(R.id.search_input);
        setRootTag(root);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {

    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
