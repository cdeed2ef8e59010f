/*
 * Presenter that keeps the binder file passed to initialize and, when a view is attached, pushes
 * that file's pages to it once. Without an earlier initialize nothing is shown, and onViewDestroy
 * only detaches the view.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;

import java.util.List;

public class PageGroupPresenterImpl implements PageGroupPresenter {
    private PageGroupView view;
    private BinderFile binderFile;

    @Override
    public void initialize(BinderFile binderFile) {
        this.binderFile = binderFile;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(PageGroupView view) {
        this.view = view;
        if (binderFile != null) {
            List<BinderPage> pages = binderFile.getPages();
            this.view.setListItems(pages);
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }
}
