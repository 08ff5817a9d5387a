/*
 * Static helpers for views and conversions: tinting drawables with a shared static filter, adding
 * a Mobile token to browser user agents, darkening colors, dp-to-pixel conversion, and the cache
 * directory path that AppInitializer uses for logs.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Vector;

public class ViewUtils {

    /**
     * Shared by both filter helpers, which do nothing while it is null.
     */
    public static LightingColorFilter colorFilter = null;

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void applyColorFilter(Drawable drawable) {
        if (drawable != null && colorFilter != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    public static void clearFilter(Drawable drawable) {
        if (drawable != null && colorFilter != null) {
            drawable.clearColorFilter();
        }
    }

    /**
     * Boxes each element in array order into a Vector sized to the array length.
     */
    public static Vector<Long> toLongVector(long[] array) {
        Vector<Long> result = new Vector<>(array.length);
        for (long item : array) {
            result.add(item);
        }
        return result;
    }

    /**
     * Finds the first space after the Chrome token, or after Version when Chrome is absent. If
     * nothing after that point contains "Mobile", " Mobile" is inserted there. For example, "...
     * Chrome/90.0 Safari/537.36" becomes "... Chrome/90.0 Mobile Safari/537.36". With neither
     * token, or no space after it, the input is returned unchanged.
     */
    public static String toMobileUserAgent(String fullUserAgent) {
        int versionStringIndex = -1;
        if (fullUserAgent.contains("Chrome")) {
            final int chromeTokenIndex = fullUserAgent.indexOf("Chrome");
            final int versionSeparatorIndex = chromeTokenIndex + "Chrome".length();
            versionStringIndex = fullUserAgent.indexOf(" ", versionSeparatorIndex + 1);
        } else if (fullUserAgent.contains("Version")) {
            final int versionTokenIndex = fullUserAgent.indexOf("Version");
            final int versionSeparatorIndex = versionTokenIndex + "Version".length();
            versionStringIndex = fullUserAgent.indexOf(" ", versionSeparatorIndex + 1);
        }

        if (versionStringIndex != -1) {
            String restUserAgent = fullUserAgent.substring(versionStringIndex);
            if (!restUserAgent.contains("Mobile")) {
                String mobileUserAgent = fullUserAgent.substring(0, versionStringIndex) +
                        " " + "Mobile" + fullUserAgent.substring(versionStringIndex);
                return mobileUserAgent;
            }
        }

        return fullUserAgent;
    }

    /**
     * Keeps hue and saturation and scales only the HSV value by 0.8, so a value of 1.0 becomes
     * 0.8.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8F;
        return Color.HSVToColor(hsv);
    }

    public static int dpToPixels(int dpValue, Context ctx) {
        return dpToPixelsWithResources(dpValue, ctx.getResources());
    }

    public static int dpToPixelsWithResources(int dpValue, Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The cast truncates. For example, 3 dp at density 1.5 gives 4.5, which becomes 4 pixels.
        int px = (int) (dpValue * (displayMetrics.density));
        return px;
    }

    public static String getCacheDirPath(Context context){
        return context.getCacheDir().getAbsolutePath();
    }
}
