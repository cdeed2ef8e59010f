/*
 * Holds the participant picker's views: the toolbar, the scroll view around the chip group of
 * chosen participants, the count text and the autocomplete search field. As a LayoutOnlyBinding it
 * has no variables and binds nothing, so callers fill and read these views themselves.
 */
package app.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import com.evrizo.mobile.android.R;
import com.google.android.material.chip.ChipGroup;

/**
 * Binding of fragment_entry_chips.xml, the participant picker: toolbar, chosen chips, count and search field.
 */
public class FragmentEntryChipsBinding extends LayoutOnlyBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final ScrollView chipScroll;
    @NonNull public final ChipGroup chipGroup;
    @NonNull public final TextView countText;
    @NonNull public final AutoCompleteTextView searchInput;

    /**
     * Each view comes from plain findViewById, so an absent id leaves its field null rather than
     * throwing.
     */
    public FragmentEntryChipsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        chipScroll = root.findViewById(R.id.chip_scroll);
        chipGroup = root.findViewById(R.id.chip_group);
        countText = root.findViewById(R.id.count_text);
        searchInput = root.findViewById(R.id.search_input);
    }
}
