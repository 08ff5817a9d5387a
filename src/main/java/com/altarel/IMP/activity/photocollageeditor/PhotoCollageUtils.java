/*
 * Geometry and paint helpers for drawing collage cells. computeImageMatrix fits an image into a
 * cell's bounds in display pixels and applies the cell's zoom. It then positions the visible
 * window from the cell's offsets, centering the image on any axis where it is smaller than the
 * cell. scaleRectOutward supplies the pixel bounds, and the two clamp methods keep the window
 * inside the image.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.altarel.IMP.imagemanager.ImageResult;

final class PhotoCollageUtils
{
    /**
     * Rounds the product up; for example, 2.5 and 3 give 8.
     */
    public static float ceilProduct(float a, float b)
    {
        return (float) Math.ceil(a * b);
    }

    /**
     * Fills a transparent bitmap of the given size with a white rounded rectangle.
     */
    public static Bitmap createRoundedBitmap(int width, int height, float radius)
    {
        Bitmap shape = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas dc = new Canvas(shape);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        dc.drawRoundRect(new RectF(0.0f, 0.0f, width, height), radius, radius, paint);

        return shape;
    }

    /**
     * Scales every edge, then floors top and left and ceils right and bottom, so the rect only
     * grows to whole pixels. For example, (0.4, 0.4, 10.2, 10.2) scaled by 2 becomes (0, 0, 21,
     * 21).
     */
    public static void scaleRectOutward(RectF rect, float scale)
    {
        rect.top *= scale;
        rect.left *= scale;
        rect.right *= scale;
        rect.bottom *= scale;
        rect.top = (float) Math.floor(rect.top);
        rect.left = (float) Math.floor(rect.left);
        rect.right = (float) Math.ceil(rect.right);
        rect.bottom = (float) Math.ceil(rect.bottom);
    }

    public static Matrix computeImageMatrix(ImageResult imageResult, InfoListener pcf, int cell,
                                           float displayScale)
    {
        RectF cellBounds = new RectF();
        CellData pcfCell = pcf.getCell(cell);

        pcf.getCellBounds(cell, cellBounds);
        scaleRectOutward(cellBounds, displayScale);

        int boundsWidth = (int) cellBounds.width();
        int boundsHeight = (int) cellBounds.height();

        float z = pcfCell.scale;
        // The base fit into the cell size. Mapping the image frame through it gives the fitted
        // image size before zoom.
        Matrix matrix = imageResult.getTransformMatrix(boundsWidth, boundsHeight, 2);
        RectF frame = new RectF(0.0f, 0.0f, imageResult.getWidth(), imageResult.getHeight());

        matrix.mapRect(frame);

        float width = frame.width();
        float height = frame.height();

        width *= z;
        height *= z;

        // Offset of the visible area inside the scaled image, kept within its bounds

        float dx = pcfCell.offsetX * width - (boundsWidth / 2);
        float dy = pcfCell.offsetY * height - (boundsHeight / 2);

        // The offsets are fractions of the zoomed size that mark the window's center. With width
        // 400, cell width 200 and offsetX 0.5, dx is 100 and tx becomes -100; offsetX 0.1 gives
        // -60, which is clamped to 0.
        dx = clampOffsetX(dx, width, boundsWidth);
        dy = clampOffsetY(dy, height, boundsHeight);

        // The zoom is applied after the base fit and before the translation, so tx and ty are in
        // final pixels.
        matrix.postScale(z, z);

        float tx, ty;

        // When the zoomed image is no wider than the cell, the clamped offset is ignored and the
        // image is centered instead.
        if (width <= boundsWidth)
            tx = (boundsWidth - width) / 2;
        else
            tx = -dx;

        if (height <= boundsHeight)
            ty = (boundsHeight - height) / 2;
        else
            ty = -dy;

        matrix.postTranslate(tx, ty);

        return matrix;
    }

    /**
     * Decodes the preset's resource and tiles it in both directions, so any shape filled with this
     * paint repeats the image.
     */
    public static Paint createTiledPaint(CollageLayoutPreset preset, Resources resources)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, preset.getResourceId());
        Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        return paint;
    }

    /**
     * The lower bound is applied first, so the upper bound wins when both apply. If width is below
     * boundsWidth, dx ends up negative, but computeImageMatrix centers the image in that case
     * instead.
     */
    private static float clampOffsetX(float dx, float width, int boundsWidth)
    {
        if (dx < 0.0f)
            dx = 0.0f;

        if (dx + boundsWidth > width)
            dx = width - boundsWidth;

        return dx;
    }

    private static float clampOffsetY(float dy, float height, int boundsHeight)
    {
        if (dy < 0.0f)
            dy = 0.0f;

        if (dy + boundsHeight > height)
            dy = height - boundsHeight;

        return dy;
    }
}
