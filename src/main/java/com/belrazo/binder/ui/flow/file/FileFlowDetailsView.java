package com.belrazo.binder.ui.flow.file;

import com.belrazo.binder.ui.base.MvpView;

/** The details screen of a flow about a file or page: told when that file or page changes or goes. */
public interface FileFlowDetailsView extends MvpView {

    void notifyBaseObjectUpdate();

    void notifyBaseObjectDelete();
}
