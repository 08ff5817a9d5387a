/*
 * Stand-in for the android-fab library's speed-dial entry (not served by Maven Central).
 * Written from this project's callers: an icon and a label taken from resources.
 */
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class SpeedDialMenuItem {

    private final Drawable icon;
    private final CharSequence label;

    public SpeedDialMenuItem(Context context, int iconResId, int labelResId) {
        this.icon = ContextCompat.getDrawable(context, iconResId);
        this.label = context.getString(labelResId);
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getLabel() {
        return label;
    }
}
