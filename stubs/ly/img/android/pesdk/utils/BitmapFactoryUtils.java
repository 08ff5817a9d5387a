// Stand-in for the IMG.LY SDK's BitmapFactoryUtils (outside code): the empty (1x1 transparent) bitmap.
package ly.img.android.pesdk.utils;

import android.graphics.Bitmap;

public final class BitmapFactoryUtils {
    private BitmapFactoryUtils() {
    }

    public static final Bitmap NOTHING_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
}
