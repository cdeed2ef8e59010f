package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.FileInfoFragment;
import com.belrazo.binder.ui.imagepicker.ChoosePhotosActivityIntentWrapper;
import com.belrazo.binder.ui.imagepicker.MultiImagePickerActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

import app.util.MethodFlag;

/**
 * The pager of a page opened from a chat: it hosts the page (IPageControl) and takes it through
 * signing (PagerView). The page's "Sign" action makes its file the signature file, which the user
 * signs now; the sign action bar on top of the page ends signing. "Pages" lists the pages of the
 * page's file (PageGroupFragment), and the page picked there is shown here; "File info" shows the
 * file's details (FileInfoFragment). "Image" annotates the page with a picture picked in the photo
 * picker (MultiImagePickerActivity): it is placed on the page in edit mode, and the edit bar's Done
 * saves it as an element of the page, Cancel drops it.
 */
public class PagerFragment extends PageFragment implements IPageControl, PagerView, View.OnClickListener {
    private static final int REQUEST_ADD_IMAGE = 1;
    private final PagerPresenterImpl presenter = new PagerPresenterImpl();
    private SignActionBarView signActionBar;
    private ActionBarView editActionBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setPageControl(this);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        presenter.view = this;
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        presenter.view = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pager_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sign) {
            presenter.createSignatureFile(getPage(), null, true);
            return true;
        }
        if (item.getItemId() == R.id.menu_add_image) {
            startActivityForResult(new Intent(getContext(), MultiImagePickerActivity.class), REQUEST_ADD_IMAGE);
            return true;
        }
        if (item.getItemId() == R.id.menu_pages || item.getItemId() == R.id.menu_file_info) {
            BinderFileVO vo = new BinderFileVO();
            vo.copyFrom(getPage() instanceof BinderFile ? (BinderFile) getPage() : ((BinderPage) getPage()).getFile());
            Bundle args = new Bundle();
            args.putParcelable("vo", Parcels.wrap(vo));
            String screen = item.getItemId() == R.id.menu_pages ? PageGroupFragment.class.getName()
                    : FileInfoFragment.class.getName();
            UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, screen, args);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The picture picked for the page is placed on it in edit mode, under the edit bar. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            startEdit();
            setAnnotationTool(ShapeDrawStyle.Image);
            addImage(new ChoosePhotosActivityIntentWrapper(data).getAssetPathList().get(0));
            editActionBar = new ActionBarView(getContext());
            editActionBar.setTitle(R.string.Image);
            editActionBar.showLeftButtonAsNormal(R.string.Cancel);
            editActionBar.showRightButtonAsBold(R.string.Done);
            editActionBar.setOnClickListener(this);
            showBar(editActionBar);
        }
    }

    /** A page picked in the file's pages (PageGroupFragment) is shown by a pager on it, in place of this one. */
    @MethodFlag
    public void onSubscribeEvent(ActionEvent event) {
        if (event.getId() == 169) {
            PagerFragment pager = new PagerFragment();
            pager.setArguments(PageFragment.newInstance((BinderPage) event.getSource(), 0).getArguments());
            getParentFragmentManager().beginTransaction().replace(getId(), pager).commitAllowingStateLoss();
        }
    }

    @Override
    public void startSignNow(SignatureFile file) {
        file.setSignStatus(true);
        startSign(false);
        showSignActionBar(file);
    }

    @Override
    public void startAssignFields(SignatureFile file) {
        startAssignFields();
        showSignActionBar(file);
    }

    private void showSignActionBar(SignatureFile file) {
        signActionBar = new SignActionBarView(getContext());
        signActionBar.setTitle(file.getName());
        signActionBar.showRightButtonAsBold(R.string.Done);
        signActionBar.setOnClickListener(this);
        showBar(signActionBar);
    }

    /** An action bar over the top of the page. */
    private void showBar(View bar) {
        ((RelativeLayout) getView()).addView(bar, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.action_bar_height)));
    }

    /**
     * The edit bar's Done saves what was placed on the page, Cancel drops it; the sign bar's Done
     * ends signing: what was drawn is saved and the file is no longer being signed.
     */
    @Override
    public void onClick(View view) {
        if (editActionBar != null) {
            if (view.getId() == R.id.btn_right_text || view.getId() == R.id.btn_left_text) {
                doneEdit(view.getId() == R.id.btn_right_text);
                ((ViewGroup) getView()).removeView(editActionBar);
                editActionBar = null;
            }
        } else if (view.getId() == R.id.btn_right_text) {
            doneSign();
            presenter.signatureFile.setSignStatus(false);
            ((ViewGroup) getView()).removeView(signActionBar);
            signActionBar = null;
        }
    }

    @Override
    public boolean isAttachmentViewMode() {
        return false;
    }

    /** One page is shown, so the page set is reloaded by building the page again. */
    @Override
    public void notifyPageSetInvalid() {
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    /** Position comments are written from a flow's details, so the pending marker is taken away. */
    @Override
    public void addPositionComment(float x, float y) {
        ((ImagePageView) getPageContainer()).hiddenNewPositionCommets();
    }

    /** Signing can be done once the signee has an element on the page. */
    @Override
    public void checkSigneeHasElement(BinderPageElement element) {
        if (signActionBar != null) {
            signActionBar.enableRightButton(element != null);
        }
    }

    @Override
    public void showGenericError() {
        showError(getString(R.string.something_went_wrong));
    }

    @Override
    public void showNetworkError() {
        showError(getString(R.string.notification_no_network));
    }

    /** The signing steps show their progress on the page's own progress layer. */
    @Override
    public void showProgress() {
        if (getPageContainer() instanceof ImagePageView) {
            ((ImagePageView) getPageContainer()).showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (getPageContainer() instanceof ImagePageView) {
            ((ImagePageView) getPageContainer()).hideProgress();
        }
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
