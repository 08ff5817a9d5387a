/*
 * Supplies color filters and tinted drawables. A lazily created singleton keeps the application
 * context and builds the accent filter once, on first request. createColorFilter and tintDrawable
 * are static and need no instance.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.gallavio.zefiro.R;

public class TintHelper {

    private Context context;
    private ColorFilter accentColorFilter;

    private static final ColorMatrix grayscaleMatrix;

    static {
        grayscaleMatrix = new ColorMatrix();
        grayscaleMatrix.setSaturation(0);
    }

    private static TintHelper instance;

    private TintHelper() {
    }

    public static ColorFilter createColorFilter(int color) {
        PorterDuffColorFilter filter =
            new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return filter;
    }

    public static TintHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TintHelper();
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity; later calls ignore their context argument.
            instance.setContext(context.getApplicationContext());
        }
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public ColorFilter getAccentColorFilter() {
        if (accentColorFilter == null) {
            int accentColor =
                    ResourcesCompat.getColor(context.getResources(),
                                                R.color.accent, null);
            // SRC_IN keeps the drawable's alpha and replaces its color with the accent; every
            // later call reuses this filter.
            accentColorFilter =
                new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        return accentColorFilter;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // The wrapped drawable may be a new object, so callers must use the returned value.
        Drawable result = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(result, color);
        DrawableCompat.setTintMode(result, PorterDuff.Mode.SRC_IN);
        return result;
    }
}
