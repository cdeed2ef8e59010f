package com.belrazo.binder.ui.meet.telephony;

import com.belrazo.binder.ui.base.MvpPresenter;

/** Feeds a SelectRegionView with the live meet's dial-in numbers. */
public interface SelectRegionPresenter extends MvpPresenter<SelectRegionView, Void> {
}
