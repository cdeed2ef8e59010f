package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolEntry;

import java.util.List;

/** The annotation tool panel: shows the tools that are active. */
public interface ActionPanelView extends MvpView {

    void setActiveTools(List<ToolEntry> tools);
}
