/*
 * Wraps a caller's Intent and writes extras directly on it, so getIntent returns the same object
 * with the changes applied.
 */
package com.belrazo.binder.ui.imagepicker;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the photo picker's result in an Intent: the picked paths and the original-size flag. */
public class ChoosePhotosActivityIntentWrapper {

    /**
     * These keys tie the writing side to the reading side; both must use the same strings.
     */
    private static final String EXTRA_ASSET_PATH_LIST = "asset_path_list";
    private static final String EXTRA_ORIGINAL_SIZE = "original_size";

    private final Intent intent;

    public ChoosePhotosActivityIntentWrapper(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setAssetPathList(List<String> paths) {
        // Copied into an ArrayList because that is the type putStringArrayListExtra takes.
        intent.putStringArrayListExtra(EXTRA_ASSET_PATH_LIST, new ArrayList<>(paths));
    }

    public List<String> getAssetPathList() {
        // Null when no list was set.
        return intent.getStringArrayListExtra(EXTRA_ASSET_PATH_LIST);
    }

    public void setOriginalSize(boolean originalSize) {
        intent.putExtra(EXTRA_ORIGINAL_SIZE, originalSize);
    }
}
