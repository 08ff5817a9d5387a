/*
 * Builds the collage picture in memory in three layers, each painted over the last: the border
 * fill over the whole square, each cell's picture in its bounds, then each sticker still in
 * bounds. It then writes a JPEG at quality 90 and returns a media item for the new file. render
 * chooses the thread and turns the outcome into one onRenderFinished call carrying either the item
 * or the caught error. Progress has one step per cell and a final 1 after the file is written.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.scanner.MediaFileScanner;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import settings.AppSettings;

/**
 * Draws a collage into a square picture (side: the size given) and saves it as a JPEG in the app's
 * Collages folder: the border's colour or pattern, each cell's picture framed as the cell says with
 * the border's rounded corners, then the stickers still on the collage. The result is a media item
 * of that file.
 */
public final class CollageRenderer {

    public interface ProgressCallback {
        void onProgress(CollageRenderer renderer, float progress);
    }

    public interface RenderCallback {
        void onRenderFinished(CollageRenderer renderer, PhotoCollage collage, MediaItem item, Throwable error);
    }

    private final Context context;
    private final PhotoCollage collage;
    private final int size;

    public CollageRenderer(Context context, PhotoCollage collage, int size) {
        // Only the application context is kept; it serves resources, the storage directory and
        // sticker drawing.
        this.context = context.getApplicationContext();
        this.collage = collage;
        this.size = size;
    }

    /** Renders on a worker thread, or on the caller's when synchronous; the callbacks run there. */
    public void render(boolean synchronous, final ProgressCallback progress, final RenderCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                MediaItem item = null;
                Throwable error = null;
                try {
                    item = renderToFile(progress);
                } catch (Exception | OutOfMemoryError e) {
                    error = e;
                }
                // The callback runs on whichever thread ran the task, so in the asynchronous case
                // it is the worker thread, not the UI thread.
                callback.onRenderFinished(CollageRenderer.this, collage, item, error);
            }
        };
        if (synchronous) {
            task.run();
        } else {
            new Thread(task, "CollageRenderer").start();
        }
    }

    private MediaItem renderToFile(ProgressCallback progress) throws IOException {
        InfoListener layout = collage.getLayout();
        Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        PhotoCollageBorder border = layout.getBorder();
        if (border.getType() == PhotoCollageBorder.Type.PATTERN) {
            canvas.drawRect(0, 0, size, size, PhotoCollageUtils.createTiledPaint(border.getPattern(), context.getResources()));
        } else {
            canvas.drawColor(border.getColor().getArgb());
        }
        float radius = PhotoCollageUtils.ceilProduct(border.getCornerRadius(), size);
        int count = layout.getCellCount();
        for (int i = 0; i < count; i++) {
            drawCell(canvas, layout, i, radius);
            // Cells report (i + 1) / (count + 1), leaving the last share for saving: with 3 cells
            // the steps are 0.25, 0.5 and 0.75, then 1 once the file is written.
            progress.onProgress(this, (i + 1f) / (count + 1));
        }
        for (PhotoCollageOverlay overlay : collage.getOverlays().getOverlays()) {
            // Stickers dragged off the collage are left out of the saved picture.
            if (overlay.isInBounds()) {
                new StickerOverlayRenderer(context, overlay).render(canvas, size);
            }
        }
        File dir = new File(AppSettings.getInstance().getStorageDirectory(context, true), "Collages");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, "collage_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Recycled only after compress has finished, since compress reads its pixels.
        picture.recycle();
        progress.onProgress(this, 1);
        return MediaFileScanner.createItem(file.getPath(), "image/jpeg",
                MediaScanner.getInstance().persistentIdForPath(file.getPath()));
    }

    private void drawCell(Canvas canvas, InfoListener layout, int index, float radius) throws IOException {
        MediaItem item = layout.getCell(index).item;
        if (item == null) {
            return;
        }
        RectF bounds = new RectF();
        layout.getCellBounds(index, bounds);
        // getCellBounds gives fractions of the collage's side; they are passed with size to
        // scaleRectOutward before being used as pixels of this picture.
        PhotoCollageUtils.scaleRectOutward(bounds, size);
        int width = (int) bounds.width();
        int height = (int) bounds.height();
        URL url = item.getAssetUrl() != null ? item.getAssetUrl() : item.getArtworkURL();
        ImageResult image = ImageManager.getInstance().loadImage(url, width, height, 0);
        // A cell whose picture fails to load, or whose bounds are empty, is left showing the
        // border fill.
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        Matrix matrix = PhotoCollageUtils.computeImageMatrix(image, layout, index, size);
        // Each cell is drawn into its own bitmap first, so the rounded mask below cuts only this
        // cell's pixels and not the border already on the main canvas.
        Bitmap cell = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cellCanvas = new Canvas(cell);
        cellCanvas.drawBitmap(image.getBitmap(), matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        if (radius > 0) {
            Paint mask = new Paint();
            // DST_IN keeps the cell's pixels only where the rounded bitmap is opaque, making the
            // corners transparent so the border shows through them.
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            cellCanvas.drawBitmap(PhotoCollageUtils.createRoundedBitmap(width, height, radius), 0, 0, mask);
        }
        canvas.drawBitmap(cell, bounds.left, bounds.top, null);
        cell.recycle();
    }
}
