// Stand-in for the IMG.LY SDK's FontLoader (outside code): loads typefaces from assets or files.
package ly.img.android.pesdk.utils;

import android.graphics.Typeface;

import java.io.File;

import ly.img.android.BitmapUtils;

public final class FontLoader {
    private FontLoader() {
    }

    /**
     * @return the font file of that name in the app's assets, or null when there is none
     */
    public static Typeface loadByName(String fontName) {
        try {
            return Typeface.createFromAsset(BitmapUtils.getAppContext().getAssets(), fontName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Typeface loadFromFile(File file) {
        try {
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
