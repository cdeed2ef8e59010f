/*
 * Lists the calls a presenter makes on an image page's view; ImagePagePresenterImpl drives the
 * background, progress, element and error calls.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;

import java.util.List;

/** An image page on screen, as its presenter drives it: background, elements, progress, errors. */
public interface ImagePageView {
    void showBackground(String bgPath);

    void showBackground(String bgPath, int totalFrames, boolean is3DImage, boolean isMpo);

    void showWhiteBoardBackground();

    void showPlayButton(boolean show);

    void showElements(List<BinderPageElement> elements);

    void addElements(List<BinderPageElement> elements);

    void updateElements(List<BinderPageElement> elements);

    void deleteElements(List<BinderPageElement> elements);

    /**
     * Swaps an element's local id for the id the server gave it after the element was created.
     */
    void idMap(String oldId, String newId);

    void loadResourceForElement(String elementId);

    void checkSigneeHasElement(BinderPageElement element);

    void invalidateSvgLayer();

    void showPositionComments(List<BinderPositionComment> positionComments);

    void hiddenNewPositionCommets();

    void showProgress();

    void hideProgress();

    /**
     * The counts come from a download, in bytes.
     */
    void setProgress(int progress, int total);

    /**
     * Decides whether a failure shows the network error or the generic one.
     */
    boolean isNetworkAvailable();

    void showNetworkError();

    void showGenericError();
}
