package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;

/**
 * The view of one page in PageFragment, chosen by page type (PageContainerProvider). It inflates
 * its layout, keeps the page it shows (its tag: a page, or a file shown by its first page), the
 * hosting screen's control and the annotation tool, and turns a long press into onLongPressed.
 * Annotating, signing and the laser pointer belong to the kinds of page that have them; here they
 * do nothing and report nothing edited or selected.
 */
public abstract class PageContainer extends FrameLayout {
    protected BinderPage mPage;
    protected IPageControl mPageControl;
    protected ShapeDrawStyle mShapeDrawStyle = ShapeDrawStyle.None;
    private final GestureDetector gestureDetector;

    public PageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(getLayoutRes(), this, true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongPressed(e);
            }
        });
    }

    public PageContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageContainer(Context context) {
        this(context, null, 0);
    }

    protected abstract int getLayoutRes();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Object tag = getTag();
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
        } else if (tag instanceof BinderFile) {
            mPage = ((BinderFile) tag).getFirstPage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    protected void onLongPressed(MotionEvent e) {
    }

    /** Maps a point of the view to the page (isInverse false) or back; a page drawn 1:1 needs no change. */
    protected void mapPoint(float[] point, boolean isInverse) {
    }

    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }

    public ShapeDrawStyle getAnnotationTool() {
        return mShapeDrawStyle;
    }

    public void setAnnotationTool(ShapeDrawStyle style) {
        mShapeDrawStyle = style;
    }

    /** The file changed on the server: a file shown by its first page follows that page. */
    public void notifyFileUpdated(BinderFile file) {
        if (getTag() instanceof BinderFile && ((BinderFile) getTag()).getId().equals(file.getId())) {
            setTag(file);
            mPage = file.getFirstPage();
        }
    }

    // ---- the fragment's life

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    // ---- what only some kinds of page do

    public void onVideoStatusUpdate(BinderPage page, int oldState, long msOfSec) {
    }

    public void setValidatingPassword(BinderFile file) {
    }

    public void showOriginalImage() {
    }

    public void showLaserPointFromServer(long objectId, long eventId) {
    }

    public void clearLaserPointFromServer() {
    }

    public void startEdit() {
    }

    public void doneEdit(boolean isSave) {
        mShapeDrawStyle = ShapeDrawStyle.None;
    }

    public void startSign(boolean certificate) {
        mShapeDrawStyle = ShapeDrawStyle.Sign;
    }

    public void doneSign() {
        mShapeDrawStyle = ShapeDrawStyle.None;
    }

    public void startAssignFields() {
        mShapeDrawStyle = ShapeDrawStyle.Sign;
    }

    public void doneAssignFields() {
        mShapeDrawStyle = ShapeDrawStyle.None;
    }

    public void startBeforeSign() {
    }

    public void doneBeforeSign() {
    }

    public boolean isEditing() {
        return false;
    }

    public boolean isElementSelected() {
        return false;
    }

    public boolean isScaled() {
        return false;
    }

    public String getCurrentElementId() {
        return null;
    }

    public void resetSuppMatrix() {
    }

    public void invalidateSvgLayer() {
    }

    public void selectElementById(String elementId) {
    }

    public void doneSelectedElement() {
    }

    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void bringSelectedElementToFront() {
    }

    public void deleteSelectedElement() {
    }

    public void editSelectedElement() {
    }

    public void doneEditText() {
    }

    public void addImage(String path) {
    }

    public void addSignField(int left, int bottom, int width, int depth, int pageIndex) {
    }

    public void onAudioBubbleSaved(BubbleTagData data) {
    }

    public void onSignatureSaved(String uri) {
    }

    public void setColor(int color) {
    }

    public void setStrokeWidth(float width) {
    }

    public void setTextTagData(TextTagData tagData) {
    }

    public void setPositionCommentEnable(boolean enable) {
    }

    public void setPrimary(boolean isPrimary) {
    }
}
