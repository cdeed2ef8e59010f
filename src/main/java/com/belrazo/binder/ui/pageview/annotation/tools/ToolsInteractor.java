package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;

import java.util.List;

/** Reads the user's choice of annotation tools. */
public interface ToolsInteractor {

    void initialize(Context context);

    List<ToolEntry> load();

    void cleanup();
}
