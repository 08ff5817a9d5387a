// Stand-in for the IMG.LY SDK's frame drawer (outside code; the package is the one the first commit
// names): draws a frame asset's image over the canvas rect.
package framerendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.config.FrameAsset;

public final class FrameDrawer {
    private FrameDrawer() {
    }

    /**
     * Draws the frame image of asset stretched over canvasRect (region: the part of the picture the
     * canvas shows; frameScale: the frame's width against the picture, used by patch frames only).
     */
    public static void drawFrame(FrameAsset asset, Canvas canvas, Rect canvasRect, MultiRect region, float frameScale) {
        ImageSource source = asset.getFrameSource();
        Bitmap bitmap = source != null ? source.getBitmap() : null;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, canvasRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }
}
