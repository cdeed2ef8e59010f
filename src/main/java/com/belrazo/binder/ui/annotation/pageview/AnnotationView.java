/*
 * Draws one page: its background bitmap scaled into the view plus a user zoom, the markers of
 * position comments, and a set of SVG elements keyed by id in drawing order. A draw matrix,
 * baseMatrix fitting the page to the view followed by suppMatrix, maps page coordinates to the
 * screen for onDraw and mapPoint. Tools such as addImage or addSignField create elements under
 * random local ids, record them in pendingIds and select them. onDrawFinished or
 * stopAnnotation(true) hands each one to ModelCallback.createElement, after which idMap renames it
 * to the model's id, while stopAnnotation(false) drops them.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;

import com.belrazo.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A page's drawing surface: its background image fitted to the view (and the user's zoom on top),
 * the page's SVG elements by id, the one selected, and the position comments. While annotating
 * (startAnnotationWithShapeDrawTool) new elements are kept under local ids until the drawing is
 * finished or saved, when the model callback creates them and idMap gives them their real ids.
 */
public class AnnotationView extends View {
    private static final String TAG = "AnnotationView";

    /** The model side of the annotations: creating and deleting page elements. */
    public interface ModelCallback {
        /**
         * Asked to save an element drawn here; localId is the id it holds in this view until idMap
         * replaces it.
         */
        void createElement(String localId, int type, String svgTag);

        /**
         * Asked to delete an element that is not pending; elements still in pendingIds are only
         * dropped locally and never reach this.
         */
        void deleteElement(String elementId);
    }

    private static final class Element {
        final int type;
        final String svgTag;

        Element(int type, String svgTag) {
            this.type = type;
            this.svgTag = svgTag;
        }
    }

    /**
     * Elements by id. Insertion order is the drawing order, so the last entry is the topmost, and
     * putting a new value under an existing key keeps its place.
     */
    private final Map<String, Element> elements = new LinkedHashMap<>();
    /**
     * Local ids of elements drawn since the last save, in the order they were added; their
     * elements are also in elements.
     */
    private final List<String> pendingIds = new ArrayList<>();
    private final PositionCommentLayer positionCommentLayer = new PositionCommentLayer();
    /**
     * Fits the page into the view and is rebuilt by updateBaseMatrix; suppMatrix holds the user's
     * zoom and pan on top, and drawMatrix is scratch space for their product.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private Bitmap background;
    /**
     * Page size in page units; zero until set by setPageSize or taken from a background bitmap.
     */
    private long pageWidth;
    private long pageHeight;
    private String selectedId;
    private boolean editMode;
    private ShapeDrawStyle shapeDrawTool = ShapeDrawStyle.None;
    private int color;
    private float strokeWidth;
    private TextTagData textTagData;
    private boolean primary;
    private IPageControl pageControl;
    private ModelCallback modelCallback;

    public AnnotationView(Context context) {
        super(context);
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModelCallback(ModelCallback callback) {
        modelCallback = callback;
    }

    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        positionCommentLayer.setDragListener(listener);
    }

    // ---- the page and its background

    public void setPageSize(long width, long height) {
        pageWidth = width;
        pageHeight = height;
        // The fit depends on the page size, so it is rebuilt here as well as when the view or the
        // background changes.
        updateBaseMatrix();
    }

    public void showBackground(String path) {
        if (path == null) {
            return;
        }
        Bitmap bitmap = null;
        // A decode failure gives a null bitmap and a read error is logged; in both cases the
        // current background stays.
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "showBackground(), path={}", path, e);
        }
        if (bitmap != null) {
            showBackground(bitmap);
        }
    }

    /** Multi-frame images (3D, MPO) show their first frame. */
    public void showBackground(String path, int totalFrames, boolean is3DImage, boolean isMpo) {
        showBackground(path);
    }

    public void showBackground(Bitmap bitmap) {
        background = bitmap;
        // The bitmap's pixel size becomes the page size only when no page size was set, so a size
        // given through setPageSize wins.
        if (pageWidth <= 0 || pageHeight <= 0) {
            pageWidth = bitmap.getWidth();
            pageHeight = bitmap.getHeight();
        }
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        // Reset first so that, while the page or the view has no size yet, the matrix is identity
        // and the page draws unscaled. With CENTER the page is scaled uniformly to fit and
        // centered: a 1000x2000 page in a 500x500 view gets scale 0.25, becomes 250x500 and is
        // shifted 125 to the right.
        baseMatrix.reset();
        if (pageWidth > 0 && pageHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, pageWidth, pageHeight),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        invalidate();
    }

    private Matrix getDrawMatrix() {
        // Base first, then the user zoom, so suppMatrix works in view coordinates on the already
        // fitted page. The same Matrix object is returned on every call and overwritten by the
        // next one.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /** Maps a point of the view to the page (isInverse false), or of the page to the view. */
    public void mapPoint(float[] point, boolean isInverse) {
        Matrix matrix = getDrawMatrix();
        if (isInverse) {
            matrix.mapPoints(point);
        } else {
            // The inverse takes view points back to page points; a matrix that can't be inverted,
            // such as one with a zero scale, leaves the point as it was.
            Matrix inverse = new Matrix();
            if (matrix.invert(inverse)) {
                inverse.mapPoints(point);
            }
        }
    }

    public boolean isScaled() {
        // Any zoom or pan counts as scaled; the fit to the view is not part of it.
        return !suppMatrix.isIdentity();
    }

    public void resetSuppMatrix() {
        suppMatrix.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(getDrawMatrix());
        if (background != null) {
            // The bitmap is stretched to the page rectangle, so a background whose pixel size
            // differs from the page size still covers the page exactly before the draw matrix
            // applies.
            canvas.drawBitmap(background, null, new RectF(0, 0, pageWidth, pageHeight), null);
        }
        // Drawn under the same matrix, so the marker radius of 12 is in page units and grows with
        // the zoom.
        positionCommentLayer.draw(canvas, 12);
        canvas.restore();
    }

    // ---- elements

    public void addSvg(String id, int type, String svgTag) {
        // A new id goes to the top of the drawing order; an existing id gets the new content in
        // its old place.
        elements.put(id, new Element(type, svgTag));
        invalidate();
    }

    public void deleteSvg(String id) {
        elements.remove(id);
        // Removing the id from pendingIds too keeps a deleted element from being created by the
        // next save.
        pendingIds.remove(id);
        if (id != null && id.equals(selectedId)) {
            selectedId = null;
        }
        invalidate();
    }

    /** A local element got its id from the model; its place in the drawing order is kept. */
    public void idMap(String oldId, String newId) {
        // A rename for an id this view doesn't have changes nothing.
        if (!elements.containsKey(oldId)) {
            return;
        }
        // A LinkedHashMap key can't be renamed in place, so the map is rebuilt from a copy with
        // only that key swapped; removing oldId and putting newId would move the element to the
        // top.
        Map<String, Element> copy = new LinkedHashMap<>(elements);
        elements.clear();
        for (Map.Entry<String, Element> e : copy.entrySet()) {
            elements.put(e.getKey().equals(oldId) ? newId : e.getKey(), e.getValue());
        }
        if (oldId.equals(selectedId)) {
            selectedId = newId;
        }
    }

    public void invalidateSvgLayer() {
        invalidate();
    }

    public void loadResourceForElement(String elementId) {
        if (elements.containsKey(elementId)) {
            invalidate();
        }
    }

    public void selectElementById(String elementId) {
        if (elements.containsKey(elementId)) {
            selectedId = elementId;
            invalidate();
        }
    }

    public boolean isElementSelected() {
        return selectedId != null;
    }

    public String getCurrentElementId() {
        return selectedId;
    }

    public void doneSelectedElement() {
        selectedId = null;
        invalidate();
    }

    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        doneSelectedElement();
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void bringSelectedElementToFront() {
        // Removing the entry and putting it back moves it to the end of the insertion order, which
        // is the top of the drawing.
        Element element = selectedId == null ? null : elements.remove(selectedId);
        if (element != null) {
            elements.put(selectedId, element);
            invalidate();
        }
    }

    /** A drawn element is deleted through the model; one not yet saved is only dropped. */
    public void deleteSelectedElement() {
        String id = selectedId;
        if (id == null) {
            return;
        }
        // Checked before deleteSvg, because deleteSvg removes the id from pendingIds.
        boolean pending = pendingIds.contains(id);
        deleteSvg(id);
        if (!pending && modelCallback != null) {
            modelCallback.deleteElement(id);
        }
    }

    public void editSelectedElement() {
        if (selectedId != null) {
            editMode = true;
        }
    }

    public void doneEditText() {
        doneSelectedElement();
    }

    // ---- annotating

    public void startAnnotationWithShapeDrawTool(ShapeDrawStyle style) {
        // The tool only takes effect while editMode is on; stopAnnotation turns both off.
        editMode = true;
        shapeDrawTool = style;
    }

    public void setShapeDrawTool(ShapeDrawStyle style) {
        shapeDrawTool = style;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** While annotating every touch belongs to the drawing. */
    public boolean handleTouchEvent(MotionEvent event) {
        // Only reports whether the touch belongs to the drawing; the event itself is not processed
        // here.
        return editMode && shapeDrawTool != ShapeDrawStyle.None;
    }

    /** The elements drawn so far are saved. */
    public void onDrawFinished() {
        // Iterates a copy so the loop isn't disturbed if pendingIds changes while the callback
        // runs. Ids whose element is gone are skipped, and pendingIds is cleared even when no
        // callback is set, so those elements keep their local ids.
        for (String id : new ArrayList<>(pendingIds)) {
            Element element = elements.get(id);
            if (element != null && modelCallback != null) {
                modelCallback.createElement(id, element.type, element.svgTag);
            }
        }
        pendingIds.clear();
    }

    /** Ends annotating: what was drawn is saved, or dropped when isSave is false. */
    public void stopAnnotation(boolean isSave) {
        if (isSave) {
            onDrawFinished();
        } else {
            // A copy again, because deleteSvg removes each id from pendingIds.
            for (String id : new ArrayList<>(pendingIds)) {
                deleteSvg(id);
            }
        }
        editMode = false;
        // Reset in both cases: no selection, no tool, out of edit mode.
        selectedId = null;
        shapeDrawTool = ShapeDrawStyle.None;
        invalidate();
    }

    private void addPending(ShapeDrawStyle type, String svgTag) {
        // A random UUID keeps local ids apart until the model's ids replace them; the new element
        // also becomes the selected one.
        String id = UUID.randomUUID().toString();
        // The stored type is the tool's ordinal, so it changes if the constants of ShapeDrawStyle
        // are reordered.
        addSvg(id, type.ordinal(), svgTag);
        pendingIds.add(id);
        selectedId = id;
    }

    public void addImage(String path) {
        // Placed at the page origin at half the page size, by integer division: a 1001x800 page
        // gives 500x400.
        addPending(ShapeDrawStyle.Image, "<image x=\"0\" y=\"0\" width=\"" + pageWidth / 2 + "\" height=\""
                + pageHeight / 2 + "\" href=\"" + path + "\"/>");
    }

    public void addSignField(int left, int bottom, int width, int depth, int pageIndex) {
        // The field is given by its bottom edge, while SVG y is the top edge: bottom 300 and depth
        // 50 give y 250 and height 50.
        addPending(ShapeDrawStyle.Sign, "<rect x=\"" + left + "\" y=\"" + (bottom - depth) + "\" width=\"" + width
                + "\" height=\"" + depth + "\" data-page=\"" + pageIndex + "\"/>");
    }

    public void onSignatureSaved(String uri) {
        addPending(ShapeDrawStyle.Sign, "<image x=\"0\" y=\"0\" href=\"" + uri + "\"/>");
    }

    public void onAudioBubbleSaved(BubbleTagData data) {
        // The color is written as the decimal value of the Integer, and the size and alignment as
        // they stand in data.
        addPending(ShapeDrawStyle.AudioBubble, "<text fill=\"" + data.mFontColor + "\" font-size=\""
                + data.mFontSize + "\" text-anchor=\"" + data.mAlign + "\"/>");
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setTextTagData(TextTagData data) {
        textTagData = data;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    // ---- position comments

    public void showPositionComments(List<BinderPositionComment> comments) {
        // The layer copies the list, so later changes to comments show only after another call.
        positionCommentLayer.setComments(comments);
        invalidate();
    }

    public void showCreatePositionComment(float x, float y) {
        positionCommentLayer.showNewComment(x, y);
        invalidate();
    }
}
