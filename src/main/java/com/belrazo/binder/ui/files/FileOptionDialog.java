/*
 * Shows a bottom-anchored menu of file actions whose visibility and enabled state come from
 * boolean arguments set by newInstance. onCreateView collects the visible items into a
 * SparseIntArray keyed by item constant and builds an adapter from it. A click dismisses the
 * dialog and is then forwarded to an optional listener. Visibility and enabled state are separate,
 * so an item can be listed but drawn disabled. Window gravity is applied when the view is created,
 * and size, dim and animation when the dialog starts.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.R;

public class FileOptionDialog extends DialogFragment {

    public static final String ARG_ENABLE_ADD_FILE = "enableAddFile";
    public static final String ARG_ENABLE_NEW_FOLDER = "enableNewFolder";
    public static final String ARG_ENABLE_SELECT_FILES = "enableSelectFiles";
    public static final String ARG_ENABLE_SELECT_ALL_FILES = "enableSelectAllFiles";
    public static final String ARG_SHOW_ADD_FILE = "showAddFile";
    public static final String ARG_SHOW_NEW_FOLDER = "showNewFolder";
    public static final String ARG_IS_FILES_VIEW = "isFilesView";


    public static final int ITEM_ADD_FILE = 0;
    public static final int ITEM_NEW_FOLDER = 1;
    public static final int ITEM_SELECT_FILES = 2;
    public static final int ITEM_SELECT_ALL_FILES = 3;

    /**
     * Whether the 'add file' is enabled or not.
     */
    private boolean isAddFileEnabled() {
        // Every argument reader returns false when no arguments were set, so a dialog created
        // without newInstance lists only the two page items, both disabled.
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean(ARG_ENABLE_ADD_FILE);
    }


    /**
     * Whether the 'add file' is shown or not.
     */
    private boolean isShowAddFile() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean(ARG_SHOW_ADD_FILE);
    }

    /**
     * Whether the dialog is shown for the files view or not.
     */
    private boolean isFilesView() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean(ARG_IS_FILES_VIEW);
    }

    /**
     * Whether the 'new folder' is enabled or not.
     */
    private boolean isNewFolderEnabled() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean(ARG_ENABLE_NEW_FOLDER);
    }

    /**
     * Whether the 'new folder' is shown or not.
     */
    private boolean isShowNewFolder() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean(ARG_SHOW_NEW_FOLDER);
    }

    /**
     * Whether the 'select files' is enabled or not.
     */
    private boolean isSelectFilesEnabled() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean(ARG_ENABLE_SELECT_FILES);
    }

    /**
     * Whether the 'select all files' is enabled or not.
     */
    private boolean isSelectAllFilesEnabled() {
        if (getArguments() == null)
            return false;
        return getArguments().getBoolean(ARG_ENABLE_SELECT_ALL_FILES);
    }

    /**
     * Tablets pin the dialog to the bottom-right corner, raised by the action bar height; phones
     * center it horizontally at the bottom.
     */
    private void applyWindowLayout() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();

        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            // With BOTTOM gravity, y is an offset up from the bottom edge.
            p.y = ApplicationDelegate.getDimen(R.dimen.action_bar_height);
        } else {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }

        window.setAttributes(p);
    }

    /**
     * Each flag is stored under its ARG_ key. Outside the files view the select items are always
     * listed, and their flags decide only whether they are enabled.
     */
    public static FileOptionDialog newInstance(boolean addFileEnabled, boolean newFolderEnabled,
                                               boolean selectFilesEnabled, boolean selectAllFilesEnabled,
                                               boolean showAddFile, boolean showNewFolder, boolean isFilesView) {
        FileOptionDialog frag = new FileOptionDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ENABLE_ADD_FILE, addFileEnabled);
        args.putBoolean(ARG_ENABLE_NEW_FOLDER, newFolderEnabled);
        args.putBoolean(ARG_ENABLE_SELECT_FILES, selectFilesEnabled);
        args.putBoolean(ARG_ENABLE_SELECT_ALL_FILES, selectAllFilesEnabled);
        args.putBoolean(ARG_SHOW_ADD_FILE, showAddFile);
        args.putBoolean(ARG_SHOW_NEW_FOLDER, showNewFolder);
        args.putBoolean(ARG_IS_FILES_VIEW, isFilesView);
        frag.setArguments(args);
        return frag;
    }

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mx_file_option_dialog, container, false);
        listView = view.findViewById(android.R.id.list);


        // SparseIntArray keeps its keys sorted, so rows always appear as add file, new folder,
        // select, select all, whatever the insertion order; the values are string resource ids.
        SparseIntArray array = new SparseIntArray();

        // Add file and new folder are listed only when they are both shown and enabled, so they
        // are never drawn disabled.
        if (isShowAddFile() && isAddFileEnabled()) {
            array.put(ITEM_ADD_FILE, R.string.Add_File);
        }
        if (isShowNewFolder() && isNewFolderEnabled()) {
            array.put(ITEM_NEW_FOLDER, R.string.New_Folder);
        }

        // In the files view the select items are listed only when enabled; otherwise both
        // page-selection items are always listed, and isEnabled turns them off when their flags
        // are false.
        if (isFilesView()) {
            if (isSelectFilesEnabled()) {
                array.put(ITEM_SELECT_FILES, R.string.Select_Files);
            }
            if (isSelectAllFilesEnabled()) {
                array.put(ITEM_SELECT_ALL_FILES, R.string.Select_All_Files);
            }
        } else {
            array.put(ITEM_SELECT_FILES, R.string.Select_Pages);
            array.put(ITEM_SELECT_ALL_FILES, R.string.Select_All_Pages);
        }


        OptionAdapter adapter = new OptionAdapter(getActivity(), array);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Dismisses first, then forwards the position and the item id, which getItemId
                // makes the ITEM_ constant.
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(adapterView, view, i, l);
                }
            }
        });

        // Relies on getDialog() already returning the dialog at this point.
        applyWindowLayout();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims behind at 0.6; tablets get a width of 600 pixels and phones the full width, and the
        // height always wraps content.
        params.dimAmount = 0.6f;
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            params.width = 600;
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);


        window.setWindowAnimations(R.style.DialogAnimation);
    }

    /**
     * Optional; without a listener a click only dismisses the dialog.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Keeps a parallel array of item constants so that each row position maps back to its action.
     */
    private class OptionAdapter extends ArrayAdapter<String> {
        private final int[] itemIds;

        public OptionAdapter(Context context, SparseIntArray array) {
            super(context, R.layout.mx_item_file_option);

            // keyAt and valueAt share the same index order, so itemIds[i] matches the label added
            // at position i; for example, with only new folder and select files present, positions
            // 0 and 1 map to ids 1 and 2.
            int len = array.size();
            itemIds = new int[len];
            for (int i = 0; i < len; i++) {
                itemIds[i] = array.keyAt(i);
            }

            for (int i = 0; i < len; i++) {
                super.add(context.getString(array.valueAt(i)));
            }
        }

        /**
         * Ids outside the four constants yield 0.
         */
        private int getIconResource(int position) {
            int itemId = (int) getItemId(position);
            switch (itemId) {
                case ITEM_ADD_FILE:
                    return R.drawable.mx_selector_file_menu_add;
                case ITEM_NEW_FOLDER:
                    return R.drawable.mx_selector_file_menu_addfolder;
                case ITEM_SELECT_FILES:
                    return R.drawable.mx_files_menu_select_selector;
                case ITEM_SELECT_ALL_FILES:
                    return R.drawable.mx_files_menu_selectall_selector;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered; the enabled state of both icon and text
            // follows isEnabled, so each row reflects its option's flag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mx_item_file_option, parent, false);
            }
            ImageButton imageButton = convertView.findViewById(R.id.icon);

            imageButton.setImageResource(getIconResource(position));
            imageButton.setEnabled(isEnabled(position));

            TextView textView = convertView.findViewById(R.id.text);
            textView.setText(super.getItem(position));
            textView.setEnabled(isEnabled(position));
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // ListView also checks this before handling a click, so a disabled option never
            // reaches the listener.
            int itemId = (int) getItemId(position);
            switch (itemId) {
                case ITEM_ADD_FILE:
                    return isAddFileEnabled();
                case ITEM_NEW_FOLDER:
                    return isNewFolderEnabled();
                case ITEM_SELECT_FILES:
                    return isSelectFilesEnabled();
                case ITEM_SELECT_ALL_FILES:
                    return isSelectAllFilesEnabled();
            }
            return super.isEnabled(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the ITEM_ constant stored at construction, not the position.
            return itemIds[position];
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        // Read at click time, so it may be set any time before the user taps an item.
        this.itemClickListener = itemClickListener;
    }
}
