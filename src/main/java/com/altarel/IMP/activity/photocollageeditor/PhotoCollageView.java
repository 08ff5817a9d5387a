/*
 * Lays out one child view per cell inside a square centred in this view and shrunk by the page
 * margin, and paints the border fill under them, so the border shows in the gaps. Child i always
 * shows cell i, which cellIndexAt, getCellView and the gesture methods rely on. Gesture methods
 * read a cell's CellData from the DataSource, write the new offset or zoom back through it and
 * invalidate the cell, whose onDraw reframes the picture. CellView reads selectedIndex and
 * collageRect from the parent for its selection stroke and corner radius.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.List;

/**
 * Shows a collage: a square of the data source's cells, each a CellView showing its item framed
 * as the cell says (scale, visible centre), on the border's colour or pattern. The user's pans,
 * zooms and cell drags are handed back to the data source; the delegate hears selections and drops.
 */
public class PhotoCollageView extends FrameLayout {

    /** Where the view reads the collage from, and where it writes the user's changes. */
    public interface DataSource {
        int getCellCount(PhotoCollageView view);

        float getCellSpacing(PhotoCollageView view);

        List<PhotoCollageOverlay> getOverlays(PhotoCollageView view);

        /**
         * getCellData and getCell2 default to each other, as do getBorder and getCellBorder below:
         * a source must override at least one of each pair, or the first call recurses until
         * StackOverflowError.
         */
        default CellData getCellData(PhotoCollageView view, int cell) {
            return getCell2(view, cell);
        }

        default CollageCell getCell2(PhotoCollageView view, int cell) {
            return (CollageCell) getCellData(view, cell);
        }

        default PhotoCollageBorder getBorder(PhotoCollageView view) {
            return getCellBorder(view);
        }

        default PhotoCollageBorder getCellBorder(PhotoCollageView view) {
            return getBorder(view);
        }

        /** The part of the collage's side the cells share (inside the outer border). */
        default float getCellScale(PhotoCollageView view) {
            return 1 - 2 * getBorder(view).getWidth();
        }

        /** The space around the collage, as a fraction of the view's side. */
        default float getPageMargin(PhotoCollageView view) {
            return 0;
        }

        /** Views of cells the source makes itself; null lets the view make them. */
        default List<View> getCellViews(PhotoCollageView view) {
            return null;
        }

        /** A read-only source (a layout preview) keeps its cells as they are. */
        default void setCellOffset(PhotoCollageView view, int cellIndex, float cellX, float cellY) {
        }

        /**
         * scaleCell, toggleCellZoom and resetTransform pass the picture's zoom factor here, from 1
         * up to MAX_CELL_SCALE.
         */
        default void setCellRotation(PhotoCollageView view, int cellIndex, float rotation) {
        }

        default boolean swapCells(PhotoCollageView view, int cellIndexRef1, int cellIndexRef2) {
            return false;
        }
    }

    public interface Delegate {
        void onCellSelected(PhotoCollageView view, int position, boolean cellDragSelect);

        void onCellDeselected(PhotoCollageView view);

        /** True when the delegate took the drop; else the view swaps the two cells. */
        boolean onCellDrop(PhotoCollageView view, int index, DragEvent dragEvent, View cellView);

        void onSaveProgressDismissed();

        void showSaveProgress();
    }

    private static final float MAX_CELL_SCALE = 5;

    private DataSource dataSource;
    private Delegate delegate;
    private int selectedIndex = -1;
    private boolean dragging;
    private boolean editPhotoMode;
    private final RectF collageRect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PhotoCollageView(Context context) {
        this(context, null);
    }

    public PhotoCollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this the border fill would never be painted.
        setWillNotDraw(false);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        refresh();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Makes the cell views again (the layout or its items changed). */
    public void refresh() {
        // Old cells' loads are cancelled first so their results are ignored when they arrive.
        cancelLoading();
        removeAllViews();
        selectedIndex = -1;
        if (dataSource == null) {
            return;
        }
        // When non-null, the list must hold at least count views in cell order; getCellView and
        // the gesture methods cast children to CellView, so they throw ClassCastException for
        // other views.
        List<View> views = dataSource.getCellViews(this);
        int count = dataSource.getCellCount(this);
        for (int i = 0; i < count; i++) {
            addView(views != null ? views.get(i) : new CellView(getContext(), this, i));
        }
        requestLayout();
        invalidate();
    }

    /** Draws the collage again, reloading the cells' pictures. */
    public void redraw() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CellView) {
                ((CellView) child).reload();
            }
        }
        invalidate();
    }

    public void refreshBorder() {
        // Border width and spacing move the cell bounds, hence the new layout; each child is
        // invalidated because it draws the corner radius itself.
        requestLayout();
        invalidate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    public void refreshSpacing() {
        refreshBorder();
    }

    /** The cell's item changed: its picture is loaded again. */
    public void refreshCell(int index) {
        getCellView(index).reload();
    }

    public void cancelLoading() {
        // Cancelling only forgets each cell's pending token: requests still complete and still
        // fill the cache, but their pictures are not shown.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CellView) {
                ((CellView) child).cancel();
            }
        }
    }

    public void release() {
        cancelLoading();
        removeAllViews();
    }

    public CellView getCellView(int index) {
        return (CellView) getChildAt(index);
    }

    /** The cell at the point (screen coordinates), or -1. */
    public int cellIndexAt(int x, int y) {
        int[] location = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getLocationOnScreen(location);
            // Both sides are screen coordinates; right and bottom edges are exclusive, and a point
            // on the border or in the spacing between cells returns -1.
            if (x >= location[0] && x < location[0] + child.getWidth()
                    && y >= location[1] && y < location[1] + child.getHeight()) {
                return i;
            }
        }
        return -1;
    }

    public int cellIndexAt(MotionEvent event) {
        return cellIndexAt((int) event.getRawX(), (int) event.getRawY());
    }

    /** Pans the cell's picture by the finger's move (pixels; positive = finger moved left/up). */
    public boolean scrollCell(int index, float distanceX, float distanceY) {
        CellData cell = dataSource.getCellData(this, index);
        CellView view = getCellView(index);
        // Before the first picture is drawn the scaled size falls back to the cell's size; the max
        // with 1 keeps the divisor above zero.
        float width = Math.max(1, view.getScaledWidth());
        float height = Math.max(1, view.getScaledHeight());
        // Offsets are the visible centre as fractions of the scaled picture: on a 2000 px wide
        // picture, a 100 px drag to the left adds 0.05 to offsetX and shows more of its right
        // side. frameMatrix then stops the picture at its edges.
        float x = clamp(cell.offsetX + distanceX / width, 0, 1);
        float y = clamp(cell.offsetY + distanceY / height, 0, 1);
        dataSource.setCellOffset(this, index, x, y);
        view.invalidate();
        return true;
    }

    /** Carries a fling on as the pan of a tenth of a second at its speed. */
    public boolean flingCell(int index, float velocityX, float velocityY) {
        // Velocities are pixels per second, positive toward right and down, while scroll distances
        // are positive the other way, hence the sign: 3000 px/s to the right pans as a scroll of
        // -300.
        return scrollCell(index, -velocityX / 10, -velocityY / 10);
    }

    public boolean scaleCell(int index, float factor, float focusX, float focusY) {
        CellData cell = dataSource.getCellData(this, index);
        // Zoom stays between cover size and MAX_CELL_SCALE: 4 × 1.5 = 6 becomes 5, and 1 × 0.8
        // becomes 1, so the picture always covers the cell.
        dataSource.setCellRotation(this, index, clamp(cell.scale * factor, 1, MAX_CELL_SCALE));
        getCellView(index).invalidate();
        return true;
    }

    /** Zooms the cell's picture to twice its size, or back to just covering the cell. */
    public boolean toggleCellZoom(int index) {
        CellData cell = dataSource.getCellData(this, index);
        dataSource.setCellRotation(this, index, cell.scale > 1 ? 1 : 2);
        getCellView(index).invalidate();
        return true;
    }

    /** Every cell's picture back to centred, just covering its cell. */
    public void resetTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            dataSource.setCellOffset(this, i, 0.5f, 0.5f);
            dataSource.setCellRotation(this, i, 1);
            getChildAt(i).invalidate();
        }
    }

    /** Selects the cell and starts dragging it; dropped on another cell, the two swap. */
    public void beginCellDrag(int index, MotionEvent event) {
        select(index, true);
        dragging = true;
        CellView view = getCellView(index);
        // The cell index rides as the drag's local state; CellView's drag listener reads it on
        // drop to know which cell was dragged.
        view.startDragAndDrop(null, new View.DragShadowBuilder(view), index, 0);
    }

    public void resetTouchState() {
        dragging = false;
    }

    public void clearSelection() {
        if (selectedIndex != -1) {
            int old = selectedIndex;
            selectedIndex = -1;
            getChildAt(old).invalidate();
            if (delegate != null) {
                delegate.onCellDeselected(this);
            }
        }
    }

    public boolean isInEditPhotoMode() {
        return editPhotoMode;
    }

    public void setInEditPhotoMode(boolean editPhotoMode) {
        this.editPhotoMode = editPhotoMode;
    }

    private void select(int index, boolean drag) {
        // Deselection comes first, so the delegate hears onCellDeselected before onCellSelected,
        // even when the same cell is selected again.
        clearSelection();
        selectedIndex = index;
        getChildAt(index).invalidate();
        if (delegate != null) {
            delegate.onCellSelected(this, index, drag);
        }
    }

    private void drop(int from, DragEvent event, CellView target) {
        dragging = false;
        int to = target.index;
        // A drop on the cell it came from changes nothing; otherwise the cells swap unless a
        // delegate takes the drop. The selection is cleared in every case.
        if (from != to && (delegate == null || !delegate.onCellDrop(this, to, event, target))) {
            dataSource.swapCells(this, from, to);
        }
        clearSelection();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dataSource == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        // Example: a 1000×800 view with margin 0.05 gives side 800 and margin 40, leaving a 720
        // square from (140, 40) to (860, 760).
        float side = Math.min(width, height);
        float margin = dataSource.getPageMargin(this) * side;
        side -= 2 * margin;
        collageRect.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        PhotoCollageBorder border = dataSource.getBorder(this);
        float inset = border.getWidth();
        float inner = dataSource.getCellScale(this);
        float half = dataSource.getCellSpacing(this) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            RectF frame = dataSource.getCellData(this, i).frame;
            // The same rule as InfoListener.getCellBounds: half the spacing comes off only the
            // sides not on the collage's edge. With border 0.05, spacing 0.02 and a frame from 0
            // to 0.5, l = 0.05 and r = 0.05 + 0.45 − 0.01 = 0.49, which is 176 to 493 px in the
            // square above.
            float l = inset + frame.left * inner + (frame.left > 0 ? half : 0);
            float t = inset + frame.top * inner + (frame.top > 0 ? half : 0);
            float r = inset + frame.right * inner - (frame.right < 1 ? half : 0);
            float b = inset + frame.bottom * inner - (frame.bottom < 1 ? half : 0);
            View child = getChildAt(i);
            int cl = Math.round(collageRect.left + l * side);
            int ct = Math.round(collageRect.top + t * side);
            int cr = Math.round(collageRect.left + r * side);
            int cb = Math.round(collageRect.top + b * side);
            // Each child is measured to exactly its rounded bounds before layout; a size change
            // there calls CellView.onSizeChanged, which starts the first load.
            child.measure(MeasureSpec.makeMeasureSpec(cr - cl, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cb - ct, MeasureSpec.EXACTLY));
            child.layout(cl, ct, cr, cb);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataSource == null) {
            return;
        }
        PhotoCollageBorder border = dataSource.getBorder(this);
        // Only the square is filled; the children draw over it afterwards, leaving the fill
        // visible in the outer border and the gaps.
        if (border.getType() == PhotoCollageBorder.Type.PATTERN) {
            canvas.drawRect(collageRect, PhotoCollageUtils.createTiledPaint(border.getPattern(), getResources()));
        } else {
            borderPaint.setColor(border.getColor().getArgb());
            canvas.drawRect(collageRect, borderPaint);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** One cell: its item's picture, framed as the cell says, with rounded corners. */
    public static final class CellView extends View {
        private final PhotoCollageView parent;
        private final int index;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final RectF bounds = new RectF();
        private Bitmap bitmap;
        /**
         * Token of the latest image request, null when none is pending; a new Object per request
         * tells each one apart.
         */
        private Object pending;
        /**
         * Set by frameMatrix on each draw with a picture; 0 until then, when getScaledWidth falls
         * back to the view's size.
         */
        private float scaledWidth;
        private float scaledHeight;

        CellView(Context context, PhotoCollageView parent, int index) {
            super(context);
            this.parent = parent;
            this.index = index;
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setStrokeWidth(6);
            selectionPaint.setColor(0xFF2196F3);
            setOnDragListener(new OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    // Returning true for every event keeps the view receiving the drag, as Android
                    // only delivers later events, ACTION_DROP included, to views that accepted
                    // ACTION_DRAG_STARTED. Only drags carrying an Integer local state, as
                    // beginCellDrag's do, lead to a drop.
                    if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() instanceof Integer) {
                        CellView.this.parent.drop((Integer) event.getLocalState(), event, CellView.this);
                    }
                    return true;
                }
            });
        }

        public CollageCell getCell() {
            return parent.dataSource.getCell2(parent, index);
        }

        float getScaledWidth() {
            return scaledWidth > 0 ? scaledWidth : getWidth();
        }

        float getScaledHeight() {
            return scaledHeight > 0 ? scaledHeight : getHeight();
        }

        void reload() {
            // The old request is cancelled and the picture cleared first, so the grey placeholder
            // shows until the new one arrives and a late older result cannot replace it.
            cancel();
            bitmap = null;
            load();
            invalidate();
        }

        void cancel() {
            pending = null;
        }

        private void load() {
            CellData cell = parent.dataSource.getCellData(parent, index);
            MediaItem item = cell.item;
            ImageManager images = ImageManager.getInstance();
            // Before layout the width is 0 and nothing loads; onSizeChanged calls load again once
            // the cell has a size.
            if (item == null || getWidth() == 0 || images == null) {
                return;
            }
            URL url = item.getAssetUrl() != null ? item.getAssetUrl() : item.getArtworkURL();
            if (url == null) {
                return;
            }
            // The key holds the view's size, so the same item at another cell size is a separate
            // cache entry.
            final String key = CollageEditorCache.key(url.toString(), getWidth(), getHeight());
            bitmap = CollageEditorCache.get(key);
            if (bitmap != null) {
                return;
            }
            final Object request = new Object();
            pending = request;
            images.requestImage(url, getWidth(), getHeight(), 0, new ImageRequestOptions(), new ImageRequestListener() {
                @Override
                public void imageRequestDidComplete(ImageRequest r, final ImageResult result, Throwable error) {
                    if (result != null) {
                        // The result is cached even if the request was cancelled meanwhile; a
                        // later load of the same key then hits the cache.
                        CollageEditorCache.put(key, result.getBitmap());
                    }
                    // post moves the result onto the UI thread before the view's state changes.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            show(request, result);
                        }
                    });
                }
            });
        }

        /** Shows the loaded picture, unless the load was cancelled or replaced meanwhile. */
        private void show(Object request, ImageResult result) {
            if (request != pending) {
                return;
            }
            pending = null;
            bitmap = result != null ? result.getBitmap() : null;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Loads only when nothing is shown or pending; a picture already loaded at another
            // size is kept and rescaled by frameMatrix.
            if (bitmap == null && pending == null) {
                load();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            CellData cell = parent.dataSource.getCellData(parent, index);
            PhotoCollageBorder border = parent.dataSource.getBorder(parent);
            // The radius is a fraction of the collage's side, not the cell's: 0.02 on a 720 px
            // square is 14.4 px for every cell.
            float radius = border.getCornerRadius() * parent.collageRect.width();
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            if (bitmap == null) {
                canvas.drawColor(Color.LTGRAY);
            } else {
                canvas.drawBitmap(bitmap, frameMatrix(cell), paint);
            }
            canvas.restore();
            if (parent.selectedIndex == index) {
                canvas.drawRoundRect(bounds, radius, radius, selectionPaint);
            }
        }

        /**
         * The picture scaled to cover the cell times the cell's scale, its visible centre at the
         * cell's offsets as far as the picture reaches; a picture smaller than the cell is centred.
         */
        private Matrix frameMatrix(CellData cell) {
            float w = getWidth();
            float h = getHeight();
            // Example: a 400×300 cell and a 1000×500 picture give cover max(0.4, 0.6) = 0.6 at
            // scale 1, a 600×300 picture. offsetX 0.5 gives dx = 300 − 200 = 100; offsetX 1 asks
            // for 400 but is clamped to 200, the right edge. The height equals the cell's, so it
            // is centred with no shift.
            float cover = Math.max(w / bitmap.getWidth(), h / bitmap.getHeight()) * cell.scale;
            // Saved for scrollCell, which turns finger distances into offsets with them.
            scaledWidth = bitmap.getWidth() * cover;
            scaledHeight = bitmap.getHeight() * cover;
            float dx = clamp(cell.offsetX * scaledWidth - w / 2, 0, Math.max(0, scaledWidth - w));
            float dy = clamp(cell.offsetY * scaledHeight - h / 2, 0, Math.max(0, scaledHeight - h));
            Matrix matrix = new Matrix();
            matrix.postScale(cover, cover);
            matrix.postTranslate(scaledWidth <= w ? (w - scaledWidth) / 2 : -dx, scaledHeight <= h ? (h - scaledHeight) / 2 : -dy);
            return matrix;
        }
    }
}
