// Stand-in for the IMG.LY SDK's BitmapUtils (outside code): the application's context and resources,
// and cutting a bitmap to a rect.
package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    public static Resources getAppResource() {
        return getAppResources();
    }

    /**
     * @return the part of the bitmap inside the rect moved by (offsetX, offsetY), cut to the bitmap
     */
    public static android.graphics.Bitmap cropToRect(android.graphics.Bitmap bitmap, android.graphics.RectF rect, float offsetX, float offsetY) {
        android.graphics.Rect crop = new android.graphics.Rect(
                Math.round(rect.left + offsetX), Math.round(rect.top + offsetY),
                Math.round(rect.right + offsetX), Math.round(rect.bottom + offsetY));
        if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        }
        return android.graphics.Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }
}
