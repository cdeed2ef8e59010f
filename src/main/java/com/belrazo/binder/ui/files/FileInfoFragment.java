/*
 * Shows read-only details of one binder or signature file: its name, uploader, type and creation
 * time. onCreate rebuilds the file from the parcelled value object in the arguments and hands it
 * to a new presenter. onViewCreated looks up the text views and then registers this fragment with
 * the presenter, which calls back into showFileInfo. The bar shows a File Info title and a Close
 * left button, and a click on the view with the left-button text id tears down the adaptive UI.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

public class FileInfoFragment extends MvpFragment<FileInfoContract.Presenter> implements SimpleBarConfigurationFactory, FileInfoContract.View, View.OnClickListener {

    private TextView nameView;
    private TextView uploadedByView;
    private TextView typeView;
    private TextView createdView;
    private TextView modifiedView;

    /**
     * Reads the "vo" parcelable and returns a SignatureFile when the value object is marked as a
     * sign file, otherwise a plain BinderFile; it returns null when the arguments or the value
     * object are absent.
     */
    private BinderFile getFileArgument() {
        if (getArguments() == null) {
            return null;
        } else {
            Parcelable parcelable = getArguments().getParcelable("vo");
            BinderFileVO vo = Parcels.unwrap(parcelable);
            if (vo != null) {
                return vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
            }
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_left_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BinderFile file = getFileArgument();
        mPresenter = new FileInfoPresenterImpl();
        // The presenter has to be initialised here, before onViewCreated, because onViewCreate
        // immediately asks it to render this file.
        mPresenter.initialize(file);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = view.findViewById(R.id.iv_icon);
        nameView = view.findViewById(R.id.tv_name);
        uploadedByView = view.findViewById(R.id.tv_uploaded_by);
        typeView = view.findViewById(R.id.tv_type);
        createdView = view.findViewById(R.id.tv_created);
        modifiedView = view.findViewById(R.id.tv_modified);
        // The modified row is always hidden, so only the created time is shown.
        modifiedView.setVisibility(View.GONE);

        // This must come after the views are found, because the presenter calls showFileInfo
        // synchronously.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void showFileInfo(BinderFile file) {
        nameView.setText(BinderFileUtil.getFileName(file));
        // A missing creator sets the uploader text to blank instead of leaving earlier text in
        // place.
        if (file.getCreator() != null)
            uploadedByView.setText(file.getCreator().getName());
        else uploadedByView.setText("");
        // An empty type string falls back to the localized Unknown label.
        String fileTypeStr = BinderFileUtil.getFileType(file);
        if (!TextUtils.isEmpty(fileTypeStr)) {
            typeView.setText(fileTypeStr);
        } else {
            typeView.setText(R.string.Unknown);
        }
        createdView.setText(DateFormatUtil.formatTime(file.getCreatedTime()));
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean firstInStack) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView bar) {
                bar.setTitle(R.string.File_Info);
                bar.showLeftButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_file_info, container, false);
        return mRootView;
    }
}
