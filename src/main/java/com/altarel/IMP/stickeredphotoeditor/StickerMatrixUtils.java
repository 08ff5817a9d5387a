/*
 * Builds the matrix that fits an image into a target rectangle and then applies a layout cell's
 * zoom and center point, plus a helper that scales a rect and rounds its edges outward.
 * computeFitMatrix starts from the image's own transform for the target size and measures the
 * mapped image bounds. It then zooms those bounds and uses the clamp helpers so the visible window
 * stays inside the zoomed image.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.altarel.IMP.imagemanager.ImageResult;

final class StickerMatrixUtils
{
    /**
     * The result is the image's fit transform, scaled by cell.zoom and then translated. Example:
     * display 100x100, mapped image 200x100, zoom 1.5 gives a zoomed size of 300x150. With center
     * 0.5,0.5 the offsets are 300*0.5-50=100 and 150*0.5-50=25. Both stay inside their clamps, so
     * the final shift is (-100,-25).
     */
    public static Matrix computeFitMatrix(ImageResult img, PhotoLayout layout, int targetWidth, int targetHeight)
    {
        LayoutCell cell = layout.getCell();
        
        RectF cropBounds = new RectF(0, 0, targetWidth, targetHeight);
        
        int displayWidth = (int) cropBounds.width();
        int displayHeight = (int) cropBounds.height();
        int orientation = 1;
        
        float layoutCellZoomLevel = cell.zoom;

        Matrix matrix = img.getTransformMatrix(displayWidth, displayHeight, orientation);
        
        RectF bounds = new RectF(0, 0, img.getWidth(), img.getHeight());
        matrix.mapRect(bounds);

        float scaledImgWidth = bounds.width();
        float scaledImgHeight = bounds.height();

        float zoomWidth = scaledImgWidth * layoutCellZoomLevel;
        float zoomHeight = scaledImgHeight * layoutCellZoomLevel;

        // displayWidth / 2 and displayHeight / 2 are integer divisions, so an odd size drops half
        // a pixel from the offset.
        float xOffset = zoomWidth * cell.centerX - (displayWidth / 2);
        float yOffset = zoomHeight * cell.centerY - (displayHeight / 2);

        // Clamping keeps the window from running past either edge of the zoomed image on either
        // axis.
        xOffset = clampHorizontal(xOffset, zoomWidth, displayWidth);
        yOffset = clampVertical(yOffset, zoomHeight, displayHeight);
        
        // The zoom is applied after the fit transform and the shift comes last, so the offsets are
        // measured in zoomed coordinates.
        matrix.postScale(layoutCellZoomLevel, layoutCellZoomLevel);
        // center the image when it is smaller than the display, otherwise shift it by the clamped offset
        matrix.postTranslate(zoomWidth <= displayWidth ? (displayWidth - zoomWidth)/2 : -xOffset,
                zoomHeight <= displayHeight ? (displayHeight - zoomHeight)/2 : -yOffset);
        
        return matrix;
    }
    
    // scales the rect and snaps its edges outward to whole pixels
    public static void scaleAndSnapRect(RectF rect, float scaleAmt)
    {
        rect.top *= scaleAmt; rect.left *= scaleAmt;
        rect.right *= scaleAmt; rect.bottom *= scaleAmt;
        // Example: with scale 2, a left edge of 1.3 becomes 2.6 and floors to 2, and a right edge
        // of 3.1 becomes 6.2 and ceils to 7.
        rect.top = (float) Math.floor(rect.top);
        rect.left = (float) Math.floor(rect.left);
        rect.right = (float) Math.ceil(rect.right);
        rect.bottom = (float) Math.ceil(rect.bottom);
    }
    
    /**
     * Keeps the range [xOffset, xOffset+width] inside [0, zoomWidth]; the upper check runs last,
     * so when the image is narrower than the window the result can go negative, a case the caller
     * replaces with centering.
     */
    private static float clampHorizontal(float xOffset, float zoomWidth, int width) {
        if (xOffset < 0) {
            xOffset = 0;
        }
        if (xOffset + width > zoomWidth) {
            xOffset = zoomWidth - width;
        }
        return xOffset;
    }
    
    /**
     * Same rule as clampHorizontal, applied to the vertical axis.
     */
    private static float clampVertical(float yOffset, float zoomHeight, int height) {
        if (yOffset < 0) {
            yOffset = 0;
        }
        if (yOffset + height > zoomHeight) {
            yOffset = zoomHeight - height;
        }
        return yOffset;
    }
}
