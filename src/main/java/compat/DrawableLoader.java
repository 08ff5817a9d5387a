package compat;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

/**
 * Resource loading that works the same on every Android version.
 */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    /** The colour of id as the theme styles it. */
    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        return ResourcesCompat.getColor(resources, id, theme);
    }
}
