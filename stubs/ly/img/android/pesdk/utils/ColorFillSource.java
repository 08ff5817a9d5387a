// Stand-in for the IMG.LY SDK's ColorFillSource (outside code): a swatch image of a colour, made of
// a mask filled with the colour and an overlay drawn on top.
package ly.img.android.pesdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class ColorFillSource {
    private final ImageSource maskSource;
    private final ImageSource overlaySource;

    public ColorFillSource(ImageSource maskSource, ImageSource overlaySource) {
        this.maskSource = maskSource;
        this.overlaySource = overlaySource;
    }

    public Bitmap getColoredBitmap(int color) {
        Bitmap mask = maskSource.getBitmap();
        if (mask == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        Bitmap overlay = overlaySource.getBitmap();
        if (overlay != null) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(overlay, mask.getWidth(), mask.getHeight(), true), 0, 0, null);
        }
        return result;
    }
}
