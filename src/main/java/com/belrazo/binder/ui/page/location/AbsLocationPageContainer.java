package com.belrazo.binder.ui.page.location;

import android.content.Context;

import com.belrazo.binder.ui.page.PageContainer;

/**
 * The base of a location page's container, which shows the place on a map. No map library is
 * served here, so no concrete one exists and PageContainerProvider shows such pages as images.
 */
public abstract class AbsLocationPageContainer extends PageContainer {
    public AbsLocationPageContainer(Context context) {
        super(context);
    }
}
