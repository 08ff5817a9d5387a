/*
 * Stand-in for the android-fab library's speed-dial adapter (not served by Maven Central).
 * Written from this project's callers: it supplies the menu entries the button shows.
 */
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.widget.TextView;

public abstract class SpeedDialMenuAdapter {

    public abstract int getCount();

    public abstract SpeedDialMenuItem getMenuItem(Context context, int itemIndex);

    /**
     * @return true to close the menu after the click
     */
    public boolean onMenuItemClick(int itemIndex) {
        return true;
    }

    public void onPrepareItemLabel(Context context, int itemIndex, TextView label) {
    }

    public int getBackgroundColour(int itemIndex) {
        return 0xFFFFFFFF;
    }

    public float fabRotationDegrees() {
        return 0f;
    }
}
