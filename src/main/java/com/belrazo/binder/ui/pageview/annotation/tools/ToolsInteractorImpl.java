package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the tool choice in the "annotation_tools" preferences: key "ids" holds the ids of the
 * active tools separated by semicolons, e.g. "2;3;4".
 */
public class ToolsInteractorImpl implements ToolsInteractor {

    private SharedPreferences preferences;

    @Override
    public void initialize(Context context) {
        preferences = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
    }

    @Override
    public List<ToolEntry> load() {
        List<ToolEntry> entries = new ArrayList<>();
        String ids = preferences != null ? preferences.getString("ids", "") : "";
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(";")) {
                entries.add(new ToolEntry(Integer.valueOf(id), true));
            }
        }
        return entries;
    }

    @Override
    public void cleanup() {
        preferences = null;
    }
}
