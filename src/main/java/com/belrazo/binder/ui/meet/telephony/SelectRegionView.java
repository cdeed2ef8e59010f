package com.belrazo.binder.ui.meet.telephony;

import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/** Lists the meet's dial-in numbers to pick one by region. */
public interface SelectRegionView extends MvpView {

    void setListItems(List<String> callinNumbers);
}
