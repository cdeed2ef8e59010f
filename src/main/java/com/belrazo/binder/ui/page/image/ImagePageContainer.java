/*
 * Hosts one image page of a binder, wrapping an annotation view for drawing, signing and position
 * comments, plus an action layer for progress, and a play button. It builds an image page
 * presenter and registers it as the annotation view's model callback. When the view is attached,
 * it resolves the page from its tag and starts the presenter. The presenter calls back through the
 * page view methods to show backgrounds, elements and comments. Touch and long-press input goes to
 * the annotation view first, with the shared sign stage from AnnotationDataMgr deciding whether
 * editing swallows the event. Detaching destroys and drops the presenter, so each attach gets a
 * new one.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

public class ImagePageContainer extends PageContainer implements ImagePageView, View.OnClickListener {
    private static final String logTag = ImagePageContainer.class.getSimpleName();
    private ActionLayer actionLayer;
    private ImagePagePresenter presenter;
    protected AnnotationView mAnnotationView;
    private ImageButton playButton;
    /**
     * Checked by onLongPressed; when false, long presses create no position comment. Set through
     * setPositionCommentEnable.
     */
    private boolean positionCommentEnabled = true;
    /**
     * Kept from construction so clampToPage can convert the dp margin to pixels.
     */
    private Context context;
    /**
     * Margin in dp that clampToPage keeps between a new position comment and each page edge.
     */
    private int edgeMarginDp = 20;

    public ImagePageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public ImagePageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ImagePageContainer(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Shared by all three constructors, so every instance has its child views and presenter wired
     * before it is attached.
     */
    private void initViews(final Context context) {
        // Disable force dark on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Force dark is turned off so the system does not recolour page images and
            // annotations.
            setForceDarkAllowed(false);
        }
        this.context = context;

        actionLayer = super.findViewById(R.id.top);
        mAnnotationView = findViewById(R.id.annotation_view);
        playButton = super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        presenter = new ImagePagePresenterImpl();
        // The cast ties this container to ImagePagePresenterImpl; the annotation view reports
        // model changes straight to the presenter.
        mAnnotationView.setModelCallback((ImagePagePresenterImpl) presenter);
    }

    @Override
    public void addElements(List<BinderPageElement> elements) {
        // Each element is drawn by id, type and SVG markup; showElements does the same.
        for (BinderPageElement element : elements) {
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    public void deleteElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            mAnnotationView.deleteSvg(element.getId());
        }
    }

    @Override
    public void doneAssignFields() {
        mAnnotationView.onDrawFinished();
        super.doneAssignFields();
    }

    @Override
    public void doneEdit(boolean isSave) {
        mAnnotationView.stopAnnotation(isSave);
        super.doneEdit(isSave);
    }

    @Override
    public void doneSelectedElement() {
        mAnnotationView.doneSelectedElement();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        mAnnotationView.doneSelectedElement(callback);
    }

    @Override
    public void doneSign() {
        mAnnotationView.onDrawFinished();
        super.doneSign();
    }

    @Override
    public String getCurrentElementId() {
        if (mAnnotationView != null) {
            return mAnnotationView.getCurrentElementId();
        } else {
            return super.getCurrentElementId();
        }
    }

    @Override
    public void hiddenNewPositionCommets() {
        if (mAnnotationView != null) {
            // Uses the pair -1, -1, which lies outside the bounds onLongPressed accepts, so it
            // never matches a real long-press point.
            mAnnotationView.showCreatePositionComment(-1, -1);
        }
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null)
            actionLayer.hideProgress();
    }

    @Override
    public void idMap(String oldId, String newId) {
        Log.i(logTag, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        mAnnotationView.idMap(oldId, newId);
    }

    @Override
    public void invalidateSvgLayer() {
        if (mAnnotationView != null)
            mAnnotationView.invalidateSvgLayer();
    }

    /**
     * With sign stage 0, edit mode alone counts as editing. At any other stage an element must
     * also be selected, so touches on an unselected page still reach the parent.
     */
    @Override
    public boolean isEditing() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 0)
            return mAnnotationView.isEditMode();
        else
            return mAnnotationView.isEditMode() && mAnnotationView.isElementSelected();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false. Only the CONNECTED state counts, so a network that is
        // still connecting reports unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null)
            return false;
        return activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    @Override
    public void loadResourceForElement(String elementId) {
        if (mAnnotationView != null) {
            mAnnotationView.loadResourceForElement(elementId);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // onDetachedFromWindow clears the presenter, so a view attached again needs a new one
        // wired to the annotation view.
        if (presenter == null) {
            presenter = new ImagePagePresenterImpl();
            mAnnotationView.setModelCallback((ImagePagePresenterImpl) presenter);
        }

        // The tag may hold a BinderPage or a BinderFile; a file stands for its first page. Any
        // other tag keeps whatever page was set before.
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
        } else if (tag instanceof BinderFile) {
            BinderFile file = (BinderFile) tag;
            mPage = file.getFirstPage();
        }

        if (mPage != null) {
            // The presenter is initialised with the page before onViewCreate, so it has its page
            // once it starts talking to the view.
            presenter.initialize(mPage);
        }

        if (mAnnotationView != null) {
            if (mPage != null) {
                mAnnotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
            }
        }

        presenter.setContext(context);
        presenter.onViewCreate(this);

        // Background download is requested only when isShowBackground is true; it returns true
        // here and is public and overridable.
        if (isShowBackground()) {
            presenter.downloadBackgroundPath();
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_play) {
            // The play button is hidden after the original image is requested, so one tap starts a
            // single download.
            showOriginalImage();
            playButton.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            // The view is destroyed and the presenter cleaned up before the reference is dropped;
            // the next attach builds a fresh presenter.
            presenter.onViewDestroy();
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        long rotation = 0;
        if (mPage != null) {
            // Rotation is taken modulo 360, so a rotation of 450 is treated as 90.
            rotation = mPage.getRotation() % 360;
        }
        if (rotation != 0 && (rotation % 180 != 0)) {
            int childLeft = (width - height) / 2;
            int childTop = (height - width) / 2;
        }
        // The action layer always fills the whole container, whatever the rotation.
        actionLayer.layout(0, 0, width, height);
    }

    @Override
    protected void onLongPressed(MotionEvent e) {
        // Position comments can be created only while the sign stage is 0.
        if (AnnotationDataMgr.getInstance().getSignStage() != 0)
            return;

        if (mAnnotationView != null && positionCommentEnabled) {
            float[] points = new float[]{e.getX(), e.getY()};
            // The touch point is converted in place by the annotation view, so the bounds check
            // below compares against page dimensions.
            mAnnotationView.mapPoint(points, false);

            long pageWidth = mPage.getWidth();
            long pageHeight = mPage.getHeight();

            // For a quarter-turn rotation the page's width and height swap; an 800x600 page
            // rotated 90 is checked as 600 wide and 800 tall.
            if (mPage.getRotation() % 180 != 0) {
                pageWidth = mPage.getHeight();
                pageHeight = mPage.getWidth();
            }

            // The bounds are strict, so a press exactly on an edge or on 0 is ignored.
            if (points[0] > 0 && points[0] < pageWidth && points[1] > 0 && points[1] < pageHeight) {
                // Clamping happens after the bounds check, so only points inside the page are
                // pulled in from the margins.
                clampToPage(points, pageWidth, pageHeight);
                mAnnotationView.showCreatePositionComment(points[0], points[1]);
                // The annotation view shows the new comment marker and the page control records
                // the same clamped point.
                mPageControl.addPositionComment(points[0], points[1]);
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Laser pointer input skips the annotation view and goes straight to the parent's
        // handling.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            return super.onTouchEvent(event);
        }

        boolean consumed = false;
        if (mAnnotationView != null) {
            consumed = mAnnotationView.handleTouchEvent(event);

            // While editing, an event the annotation view consumed stops here.
            if (isEditing() && consumed) {
                return true;
            }
        }

        // At sign stage 0 editing swallows every event, even unconsumed ones. In later stages
        // unconsumed events reach the parent.
        if (isEditing() && AnnotationDataMgr.getInstance().getSignStage() == 0)
            return true;
        else
            return super.onTouchEvent(event);
    }

    @Override
    public void resetSuppMatrix() {
        if (mAnnotationView != null) {
            mAnnotationView.resetSuppMatrix();
        }
    }

    @Override
    public void selectElementById(String elementId) {
        if (mAnnotationView != null) {
            mAnnotationView.selectElementById(elementId);
        }
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle style) {
        super.setAnnotationTool(style);
        // The laser pointer is stored only in the parent; the annotation view keeps its previous
        // tool, and onTouchEvent routes laser input to the parent.
        if (style == ShapeDrawStyle.LaserPointer) {
            return;
        }
        mAnnotationView.setShapeDrawTool(style);
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pageControl);
        // Both the parent and the annotation view get the same page control.
        super.setPageControl(pageControl);
        mAnnotationView.setPageControl(pageControl);
    }


    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (mAnnotationView != null) {
            mAnnotationView.setPositionCommentDragListener(listener);
        }
    }

    @Override
    public void setProgress(int progress, int total) {
        if (actionLayer != null)
            actionLayer.setProgress(progress, total);
    }

    @Override
    public void showBackground(String bgPath) {
        // Unlike the four-argument form, this overload is not gated by isShowBackground.
        mAnnotationView.showBackground(bgPath);
    }

    @Override
    public void showElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    public void showOriginalImage() {
        if (presenter != null) {
            presenter.downloadOriginalPath();
        }
    }

    @Override
    public void showPlayButton(boolean show) {
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(VISIBLE);
            } else {
                playButton.setVisibility(GONE);
            }
        }
    }

    @Override
    public void showPositionComments(final List<BinderPositionComment> positionComments) {
        Log.i(logTag, "showPositionComments() called with: positionComments = {}", positionComments);
        mAnnotationView.showPositionComments(positionComments);
    }

    @Override
    public void showProgress() {
        if (actionLayer != null)
            actionLayer.showProgress();
    }

    @Override
    public void showWhiteBoardBackground() {
        Log.i(logTag, "width==" + mPage.getWidth() + " ,height==" + mPage.getHeight());
        // A non-positive width or height falls back to 1024 pixels; a 0 by 800 page gets a 1024 by
        // 800 white bitmap.
        Bitmap bitmap = Bitmap.createBitmap((int) mPage.getWidth() > 0 ? (int) mPage.getWidth() : 1024, (int) mPage.getHeight() > 0 ? (int) mPage.getHeight() : 1024, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        mAnnotationView.showBackground(bitmap);
    }

    @Override
    public void startAssignFields() {
        super.startAssignFields();
        // Assigning fields uses the same Sign tool as startSign.
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void startBeforeSign() {
        super.startBeforeSign();
        // Only a redraw is needed here; the annotation tool stays as it is.
        mAnnotationView.invalidate();
    }

    @Override
    public void startSign(boolean certificate) {
        super.startSign(certificate);
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void updateElements(List<BinderPageElement> elements) {
        // Delete runs before add so the new SVG replaces the old one under the same id. In the
        // opposite order the fresh element would be deleted.
        for (BinderPageElement element : elements) {
            mAnnotationView.deleteSvg(element.getId());
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag());
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    @Override
    public void showBackground(String bgPath, int totalFrames, boolean is3DImage, boolean isMpo) {
        if (isShowBackground())
            mAnnotationView.showBackground(bgPath, totalFrames, is3DImage, isMpo);
    }

    public boolean isShowBackground() {
        return true;
    }

    /**
     * Changes points in place. Left and top come first, then right and bottom, so if the page is
     * narrower than two margins the right or bottom limit wins. With a margin of 40 px and a 1000
     * px page width, x = 10 becomes 40 and x = 990 becomes 960. With a 60 px width, x = 10 becomes
     * 40 and then 20.
     */
    private void clampToPage(float[] points, long pageWidth, long pageHeight) {
        if (points[0] < UIDevice.dip2px(context, edgeMarginDp)) {
            points[0] = UIDevice.dip2px(context, edgeMarginDp);
        }

        if (points[1] < UIDevice.dip2px(context, edgeMarginDp)) {
            points[1] = UIDevice.dip2px(context, edgeMarginDp);
        }

        if (pageWidth - points[0] < UIDevice.dip2px(context, edgeMarginDp)) {
            points[0] = pageWidth - UIDevice.dip2px(context, edgeMarginDp);
        }

        if (pageHeight - points[1] < UIDevice.dip2px(context, edgeMarginDp)) {
            points[1] = pageHeight - UIDevice.dip2px(context, edgeMarginDp);
        }
    }

    @Override
    public void addImage(String path) {
        mAnnotationView.addImage(path);
    }

    @Override
    public void addSignField(int left, int bottom, int width, int depth, int pageIndex) {
        mAnnotationView.addSignField(left, bottom, width, depth, pageIndex);
    }

    @Override
    public void bringSelectedElementToFront() {
        mAnnotationView.bringSelectedElementToFront();
    }

    @Override
    public void checkSigneeHasElement(BinderPageElement element) {
        // Handled by the page control, not the annotation view.
        mPageControl.checkSigneeHasElement(element);
    }

    @Override
    public void deleteSelectedElement() {
        mAnnotationView.deleteSelectedElement();
    }

    @Override
    public void doneEditText() {
        mAnnotationView.doneEditText();
    }

    @Override
    public void editSelectedElement() {
        mAnnotationView.editSelectedElement();
    }

    @Override
    public boolean isElementSelected() {
        return mAnnotationView.isElementSelected();
    }

    @Override
    public boolean isScaled() {
        return mAnnotationView.isScaled();
    }

    @Override
    protected void mapPoint(float[] point, boolean isInverse) {
        mAnnotationView.mapPoint(point, isInverse);
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData data) {
        mAnnotationView.onAudioBubbleSaved(data);
    }

    @Override
    public void onSignatureSaved(String uri) {
        mAnnotationView.onSignatureSaved(uri);
    }

    @Override
    public void setColor(int color) {
        mAnnotationView.setColor(color);
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        // Only affects later long presses; a marker already shown stays.
        positionCommentEnabled = enable;
    }

    @Override
    public void setPrimary(boolean isPrimary) {
        mAnnotationView.setPrimary(isPrimary);
    }

    @Override
    public void setStrokeWidth(float width) {
        mAnnotationView.setStrokeWidth(width);
    }

    @Override
    public void setTextTagData(TextTagData tagData) {
        mAnnotationView.setTextTagData(tagData);
    }

    @Override
    public void showGenericError() {
        // Both error displays go through the page control set in setPageControl.
        mPageControl.showGenericError();
    }

    @Override
    public void showNetworkError() {
        mPageControl.showNetworkError();
    }

    @Override
    public void startEdit() {
        // Editing starts with no drawing tool, unlike signing and field assignment, which start
        // with Sign.
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
    }
}
