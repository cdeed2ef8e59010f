/*
 * Presenter for the telephony region list: when its view is created it fills the view with the
 * call-in numbers held by the live-meet manager singleton, and drops the view reference again on
 * destroy.
 */
package com.belrazo.binder.ui.meet.telephony;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class SelectRegionPresenterImpl implements SelectRegionPresenter {
    private SelectRegionView view;

    @Override
    public void cleanup() {

    }

    @Override
    public void initialize(Void aVoid) {

    }

    @Override
    public void onViewCreate(SelectRegionView view) {
        this.view = view;
        view.setListItems(LiveMeetManager.getInst().getTelephonyCallinNumbers());
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }


}
