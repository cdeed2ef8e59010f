package com.belrazo.binder.ui.annotation.pageview.control;

import com.belrazo.binder.model.entity.BinderPageElement;

/**
 * The screen that hosts a page (its pager or viewer): what a page container asks of it, and how it
 * was opened.
 */
public interface IPageControl {

    /** True when the page is shown as a flow's attachment, so the page follows its flow's activities. */
    boolean isAttachmentViewMode();

    /** The pages shown are out of date and must be reloaded. */
    void notifyPageSetInvalid();

    /** The user pressed long on the page, at this point in page coordinates. */
    void addPositionComment(float x, float y);

    void checkSigneeHasElement(BinderPageElement element);

    void showGenericError();

    void showNetworkError();
}
