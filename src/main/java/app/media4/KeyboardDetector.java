/*
 * Records the visible window height once at construction and reports a keyboard when the view
 * height differs from it by more than 100 pixels.
 */
package app.media4;

import android.graphics.Rect;
import android.view.View;

/**
 * Simple keyboard detector comparing the visible display height with the view height
 */
public class KeyboardDetector {
    private View rootView = null;
    private int baseHeight = 0;

    public KeyboardDetector(View view) {
        rootView = view;
        captureBaseHeight();
    }

    private void captureBaseHeight() {
        if (baseHeight == 0) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            baseHeight = r.height();
        }
    }

    public boolean isKeyboardVisible() {
        int diff = baseHeight - rootView.getHeight();

        // A taller view raises the baseline: base 1800 and view 1900 give diff 100, not shown, and
        // base 1900.
        if (diff < 0) {
            diff = -diff;
            baseHeight = rootView.getHeight();
        }

        return diff > 100;
    }
}
