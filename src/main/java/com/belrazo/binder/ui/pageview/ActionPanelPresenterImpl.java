/*
 * Presenter that gives the action panel view its active annotation tools, loaded through a
 * ToolsInteractor and refreshed when the "annotation_tools" preferences change. initialize must
 * run first, since it creates the interactor and registers the preference listener. onViewCreate
 * then attaches the view and pushes the stored tools. onViewDestroy detaches the view and
 * unregisters the listener, and cleanup releases the interactor; after that, getActiveTools cannot
 * be used.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.pageview.annotation.tools.ToolEntry;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsInteractor;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class ActionPanelPresenterImpl implements ActionPanelPresenter, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String logTag = ActionPanelPresenterImpl.class.getSimpleName();

    private Context context;
    private ActionPanelView actionPanelView;
    private ToolsInteractor toolsInteractor;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Log.d(logTag, "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids" key matters. "2;3;4" becomes three active entries with ids 2, 3 and 4,
        // and a missing or empty value becomes an empty list. A piece that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        if ("ids".equals(key)) {
            List<ToolEntry> entryList = new ArrayList<ToolEntry>();
            // format: 2;3;4
            String s = sp.getString(key, "");
            if (StringUtils.isNotEmpty(s)) {
                String[] ss = s.split(";");
                if (ss != null && ss.length > 0) {
                    for (String sub : ss) {
                        entryList.add(new ToolEntry(Integer.valueOf(sub), true));
                    }
                }
            }

            // Changes that arrive while no view is attached are parsed but dropped.
            if (actionPanelView != null) {
                actionPanelView.setActiveTools(entryList);
            }
        }
    }

    @Override
    public void onViewCreate(ActionPanelView view) {
        actionPanelView = view;
        List<ToolEntry> entryList = toolsInteractor.load();
        actionPanelView.setActiveTools(entryList);
    }

    @Override
    public void onViewDestroy() {
        actionPanelView = null;

        SharedPreferences preferences = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
        this.toolsInteractor = new ToolsInteractorImpl();
        this.toolsInteractor.initialize(context);

        SharedPreferences preferences = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Registers on the same preferences file that onViewDestroy unregisters from. The
            // preferences object holds listeners only weakly, so this presenter must stay
            // referenced elsewhere.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void cleanup() {
        if (toolsInteractor != null) {
            toolsInteractor.cleanup();
            toolsInteractor = null;
        }
    }

    @Override
    public List<ToolEntry> getActiveTools() {
        return toolsInteractor.load();
    }
}
