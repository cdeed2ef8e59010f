/*
 * Fragment that shows the pages of one binder file as previews and tears down the adaptive UI when
 * a preview or the close button is tapped. onCreate rebuilds a SignatureFile or a plain BinderFile
 * from the BinderFileVO parcelled under the "vo" argument and hands it to a new presenter.
 * onViewCreated wires the container, then lets the presenter push the pages back through
 * setListItems. A preview tap posts an ActionEvent for that page on the shared bus before closing.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.MultiPagesAdapter;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MultiPagesContainer;
import com.belrazo.sdk.R;

import java.util.List;

import org.parceler.Parcels;

public class PageGroupFragment extends MXFragment implements SimpleBarConfigurationFactory,
        PageGroupView, MultiPagesAdapter.OnPreviewClickListener,
        View.OnClickListener {
    private PageGroupPresenter presenter;
    private MultiPagesContainer pagesContainer;
    private BinderFile binderFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PageGroupPresenterImpl();
        // Requires arguments that carry a parcelled BinderFileVO under "vo". Only its sign flag,
        // item id and object id are copied into the new file.
        BinderFileVO vo = getBinderFileVO();
        if (vo.isSignFile()) {
            binderFile = new SignatureFile();
        } else {
            binderFile = new BinderFile();
        }
        binderFile.setId(vo.getItemId());
        binderFile.setObjectId(vo.getObjectId());
        presenter.initialize(binderFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_page_group, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The container is assigned and wired before presenter.onViewCreate, because the presenter
        // calls setListItems straight away and that writes into pagesContainer.
        pagesContainer = view.findViewById(R.id.multi_pages_container);
        pagesContainer.setOnPreviewClickListener(this);
        presenter.onViewCreate(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void setListItems(List<BinderPage> pages) {
        pagesContainer.setListItems(pages);
    }

    @Override
    public void onPreviewSelected(BinderPage page, boolean isSelected) {

    }

    @Override
    public void onPreviewClick(BinderPage page) {
        // Posts the page with action code 169, then tears down the adaptive UI.
        ActionEvent event = new ActionEvent(page, 169);
        BusProvider.getInstance().post(event);
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private BinderFileVO getBinderFileVO() {
        if (getArguments() == null) {
            return null;
        }
        Parcelable parcelable = getArguments().getParcelable("vo");
        return Parcels.unwrap(parcelable);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean fullScreen) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // The title is read from binderFile when configure runs, not when the
                // configuration object is created.
                actionBarView.setTitle(binderFile.getName());
                actionBarView.showLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The close button is the only view this fragment registers for clicks, so any click here
        // closes.
        UIDevice.destroyAdaptiveUI(getActivity());
    }
}
