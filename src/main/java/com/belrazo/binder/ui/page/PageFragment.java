/*
 * Shows one binder page or file inside a pager as a fragment whose view is a full-size
 * RelativeLayout wrapping a PageContainer chosen by page type. newInstance puts only the position
 * and an id/objectId value object into the arguments, onCreate rebuilds a bare BinderFile or
 * BinderPage from them, and createRootView (run from onCreateView) builds the container for that
 * entity. Nearly every public method forwards to mPageContainer and does nothing, or returns null
 * or false, while no container exists. Lifecycle callbacks are passed on to the container, and in
 * attachment view mode a PageProfilePresenterImpl turns activity changes into a page-set
 * invalidation on the page control.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;

import java.util.List;

public class PageFragment extends Fragment implements PageProfileContract.View {
    private static final String TAG = PageFragment.class.getSimpleName();
    /**
     * Replaced on each createRootView call, with the previous container destroyed first; stays
     * null when the factory returns none for the page type.
     */
    public PageContainer mPageContainer;
    public static final String ARGS_KEY_POSITION = "position";
    public static final String ARGS_KEY_ENTITY = "entity";
    /**
     * Rebuilt in onCreate from the arguments with only id and objectId set; stays null if the
     * arguments held neither value object type.
     */
    private EntityBase entity;
    private PageProfileContract.Presenter presenter;
    /**
     * Must be set through setPageControl before onCreate for the presenter to be created, and
     * before onCreateView to be handed to the container during creation; a later call still
     * reaches an existing container.
     */
    private IPageControl pageControl;

    private View createRootView() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Page type 1 is used when the entity does not provide one
        int pageType = 1;
        // For a file, the type of its first page decides the container; a file with no first page
        // keeps the default.
        if (entity instanceof BinderPage) {
            Log.i(TAG, "createRootView(), it is a page.");
            pageType = ((BinderPage) entity).getType();
        } else if (entity instanceof BinderFile) {
            Log.i(TAG, "createRootView(), it is a file.");
            BinderPage page = ((BinderFile)entity).getFirstPage();
            pageType = page != null ? page.getType() : 1;
        }
        Log.i(TAG, "createRootView(), page type = " + pageType);
        // onCreateView can run again for the same fragment after onDestroyView, so the old
        // container gets onDestroy here before it is dropped; otherwise only the last container
        // would be destroyed in onDestroy.
        if (mPageContainer != null) {
            mPageContainer.onDestroy();
        }
        // When no container is produced the empty layout is still returned, and all forwarding
        // methods then become no-ops.
        mPageContainer = getPageContainer(pageType);
        if (mPageContainer == null) {
            Log.e(TAG, "createRootView mPageContainer is null!");
        } else {
            mPageContainer.setPageControl(this.pageControl);
            mPageContainer.setTag(entity);
            relativeLayout.addView(mPageContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return relativeLayout;
    }

    /**
     * The bundle holds a parcelable value object rather than the entity, so only id and objectId
     * reach the new fragment. An entity that is neither a BinderFile nor a BinderPage stores no
     * entity key, which leaves entity null in onCreate and the default type 1 in createRootView.
     */
    public static PageFragment newInstance(EntityBase entity, int position) {
        PageFragment f = new PageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_KEY_POSITION, position);
        if (entity instanceof BinderFile) {
            CoreFileVO fileVO = new CoreFileVO();
            fileVO.setId(entity.getId());
            fileVO.setObjectId(entity.getObjectId());
            bundle.putParcelable(ARGS_KEY_ENTITY, fileVO);
        } else if (entity instanceof BinderPage) {
            CorePageVO pageVO = new CorePageVO();
            pageVO.setId(entity.getId());
            pageVO.setObjectId(entity.getObjectId());
            bundle.putParcelable(ARGS_KEY_ENTITY, pageVO);
        }
        f.setArguments(bundle);
        return f;
    }

    public void addImage(String filePath) {
        if (mPageContainer != null) {
            mPageContainer.addImage(filePath);
        }
    }

    public void addSignField(int placeholderId, int roleId, int pageNo, int measurementUnit, int action) {
        if (mPageContainer != null) {
            mPageContainer.addSignField(placeholderId, roleId, pageNo, measurementUnit, action);
        }
    }

    public void bringSelectedElementToFront() {
        if (mPageContainer != null) {
            mPageContainer.bringSelectedElementToFront();
        }
    }

    public void clearLaserPointer() {
        if (mPageContainer != null) {
            mPageContainer.clearLaserPointFromServer();
        }
    }

    public void deleteSelectedElement() {
        if (mPageContainer != null) {
            mPageContainer.deleteSelectedElement();
        }
    }

    /**
     * Half transparency (0.5) dims the whole page container; 1.0 restores it.
     */
    public void dimBackground(boolean enable) {
        if (mPageContainer != null) {
            mPageContainer.setAlpha(enable ? 0.5f : 1.0f);
        }
    }

    public void doneAssignFields() {
        if (mPageContainer != null) {
            mPageContainer.doneAssignFields();
        }
    }

    /**
     * Intentionally has no effect on the container.
     */
    public void doneButtonPressed() {
    }

    public void doneEdit(boolean save) {
        if (mPageContainer != null) {
            mPageContainer.doneEdit(save);
        }
    }

    public void doneEditText() {
        if (mPageContainer != null) {
            mPageContainer.doneEditText();
        }
    }

    public void donePreviewBeforeSign() {
        if (mPageContainer != null) {
            mPageContainer.doneBeforeSign();
        }
    }

    public void doneSelectedElement() {
        if (mPageContainer != null) {
            mPageContainer.doneSelectedElement();
        }
    }

    public void doneSelectedElement(final Interactor.Callback<Void> callback) {
        if (mPageContainer != null) {
            mPageContainer.doneSelectedElement(callback);
        }
    }

    public void doneSign() {
        if (mPageContainer != null) {
            mPageContainer.doneSign();
        }
    }

    public void editSelectedElement() {
        if (mPageContainer != null) {
            mPageContainer.editSelectedElement();
        }
    }

    public ShapeDrawStyle getCurrentAnnotationTool() {
        return mPageContainer != null ? mPageContainer.getAnnotationTool() : null;
    }

    public String getCurrentElementId() {
        return null != mPageContainer ? mPageContainer.getCurrentElementId() : null;
    }

    /**
     * Returns the entity rebuilt from the arguments, not the entity passed to newInstance.
     */
    public EntityBase getPage() {
        return entity;
    }

    /**
     * When no container exists the caller's array is left unchanged.
     */
    public void getLocationOnScreen(int[] location) {
        if (mPageContainer != null) {
            mPageContainer.getLocationOnScreen(location);
        }
    }

    /**
     * Delegates to the factory held by PageContainerProvider; being protected, a subclass may
     * change which container a type maps to.
     */
    protected PageContainer getPageContainer(int pageType) {
        return PageContainerProvider.getPageContainerFactory().create(getContext(), pageType);
    }

    /**
     * Returns -1 both when the fragment has no arguments and when the position key is absent.
     */
    public int getPagePosition() {
        int pos = -1;
        Bundle bundle = getArguments();
        if (bundle == null) {
            return -1;
        }
        pos = bundle.getInt(ARGS_KEY_POSITION, -1);
        return pos;
    }

    public void onLaserSelected() {
    }

    public void onLaserDeselected() {
    }

    public void moveLaserPointerTo(long objectId, long eventId) {
        if (mPageContainer != null) {
            mPageContainer.showLaserPointFromServer(objectId, eventId);
        }
    }

    /**
     * All three activity notifications ignore the feed list and only mark the page set invalid on
     * the page control.
     */
    @Override
    public void notifyActivitiesCreated(List<BinderFeed> feeds) {
        if (pageControl != null) {
            pageControl.notifyPageSetInvalid();
        }
    }

    @Override
    public void notifyActivitiesDeleted(List<BinderFeed> feeds) {
        if (pageControl != null) {
            pageControl.notifyPageSetInvalid();
        }
    }

    @Override
    public void notifyActivitiesUpdated(List<BinderFeed> feeds) {
        if (pageControl != null) {
            pageControl.notifyPageSetInvalid();
        }
    }

    public boolean isInCenter(int actionX, int actionY) {
        return false;
    }

    /**
     * Both type checks are false when no container was created.
     */
    public boolean isLocationPage() {
        return mPageContainer instanceof AbsLocationPageContainer;
    }

    public boolean isWebPage() {
        return mPageContainer instanceof WebPageContainer;
    }

    public boolean isEditing() {
        return mPageContainer != null ? mPageContainer.isEditing() : false;
    }

    public boolean isElementSelected() {
        return null != mPageContainer ? mPageContainer.isElementSelected() : false;
    }

    public boolean isScaled() {
        return null != mPageContainer ? mPageContainer.isScaled() : false;
    }

    public void invalidateSvgLayer() {
        if (mPageContainer != null) {
            mPageContainer.invalidateSvgLayer();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createRootView();
    }

    /**
     * The container's onCreate runs here, after onCreateView has built it, so the saved state
     * reaches the container for the current view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPageContainer != null) {
            mPageContainer.onCreate(savedInstanceState);
        }

    }

    public void onAudioBubbleSaved(@NonNull final BubbleTagData data) {
        if (mPageContainer != null) {
            mPageContainer.onAudioBubbleSaved(data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance.
        final Parcelable parcelable = getArguments().getParcelable(ARGS_KEY_ENTITY);
        if (parcelable instanceof CoreFileVO) {
            this.entity = new BinderFile();
            CoreFileVO fileVO = (CoreFileVO)parcelable;
            entity.setId(fileVO.getId());
            entity.setObjectId(fileVO.getObjectId());
        } else if (parcelable instanceof CorePageVO) {
            this.entity = new BinderPage();
            CorePageVO pageVO = (CorePageVO)parcelable;
            entity.setId(pageVO.getId());
            entity.setObjectId(pageVO.getObjectId());
        }
        // onCreate runs once per fragment instance, so a page control set afterwards, or one not
        // in attachment view mode, leaves the fragment without a presenter for its lifetime.
        if (pageControl != null && pageControl.isAttachmentViewMode()) {
            presenter = new PageProfilePresenterImpl();
            presenter.initialize(entity);
        }
    }

    /**
     * Releases the presenter's interactors and then destroys the current container.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        if (mPageContainer != null) {
            mPageContainer.onDestroy();
        }
    }

    /**
     * Only detaches the view from the presenter; the container is kept until the next
     * createRootView or onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        Log.w(TAG, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageContainer != null) {
            mPageContainer.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageContainer != null) {
            mPageContainer.onResume();
            // Reapplies the visibility hint because setUserVisibleHint may have been called before
            // the container existed.
            mPageContainer.setUserVisibleHint(getUserVisibleHint());
        }
    }

    public void onSignatureSaved(@NonNull final String data) {
        if (mPageContainer != null) {
            mPageContainer.onSignatureSaved(data);
        }
    }

    public void onVideoStatusUpdate(@NonNull final BinderPage page, final int oldState, final long msOfSec) {
        if (mPageContainer != null) {
            mPageContainer.onVideoStatusUpdate(page, oldState, msOfSec);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    public void resetSuppMatrix() {
        if (mPageContainer != null) {
            mPageContainer.resetSuppMatrix();
        }
    }

    public void selectElementById(final String elementId) {
        if (mPageContainer != null) {
            mPageContainer.selectElementById(elementId);
        }
    }

    public void setAnnotationTool(final ShapeDrawStyle tool) {
        // Setting the same tool again is skipped, except for Image, which is passed on each time.
        // For example Pen followed by Pen forwards once, while Image followed by Image forwards
        // twice.
        if (null != mPageContainer && (mPageContainer.getAnnotationTool() != tool || ShapeDrawStyle.Image == tool)) {
            mPageContainer.setAnnotationTool(tool);
        }

        // Text and AudioBubble always reset the text style to black, no outline and font size 50,
        // even when the tool did not change or no container exists.
        if (ShapeDrawStyle.Text == tool || ShapeDrawStyle.AudioBubble == tool) {
            final TextTagData data = new TextTagData();
            data.mFontColor = Color.BLACK;
            data.mOutlineColor = null;
            data.mFontSize = 50;
            setTextTagData(data);
        }
    }

    public void setColor(final int color) {
        if (mPageContainer != null) {
            mPageContainer.setColor(color);
        }
    }

    /**
     * Also forwards the control to an existing container, since createRootView only passes the
     * value held at that moment.
     */
    public void setPageControl(@NonNull final IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        if (mPageContainer != null) {
            mPageContainer.setPageControl(pageControl);
        }
    }

    public void setPositionCommentEnable(final boolean enabled) {
        if (mPageContainer != null) {
            mPageContainer.setPositionCommentEnable(enabled);
        }
    }

    public void setPrimary(boolean isPrimary) {
        if (mPageContainer != null) {
            mPageContainer.setPrimary(isPrimary);
        }
    }

    public void setStrokeWidth(float newStrokeWidth) {
        if (mPageContainer != null) {
            mPageContainer.setStrokeWidth(newStrokeWidth);
        }
    }

    public void setTextTagData(final TextTagData data) {
        if (mPageContainer != null) {
            mPageContainer.setTextTagData(data);
        }
    }

    /**
     * Kept in step with the container here and again in onResume, covering calls that arrive
     * before or after the container exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mPageContainer != null) {
            mPageContainer.setUserVisibleHint(isVisibleToUser);
        }
    }

    public void showOriginalImage() {
        if (mPageContainer != null) {
            mPageContainer.showOriginalImage();
        }
    }

    /**
     * Forwards to the container's setValidatingPassword.
     */
    public void showValidatingPassword(BinderFile file) {
        if (mPageContainer != null) {
            mPageContainer.setValidatingPassword(file);
        }
    }

    public void startAssignFields() {
        if (mPageContainer != null) {
            mPageContainer.startAssignFields();
        }
    }

    public void startEdit() {
        if (mPageContainer != null) {
            mPageContainer.startEdit();
        }
    }

    public void startPreviewBeforeSign() {
        if (mPageContainer != null) {
            mPageContainer.startBeforeSign();
        }
    }

    public void startSign(boolean startSign) {
        if (mPageContainer != null) {
            mPageContainer.startSign(startSign);
        }
    }

    public void notifyFileUpdated(BinderFile file) {
        if (mPageContainer != null) {
            mPageContainer.notifyFileUpdated(file);
        }
    }

    public PageContainer getPageContainer() {
        return mPageContainer;
    }

}
