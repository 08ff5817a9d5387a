package com.gallavio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;

/** Test support (not a test): the screen's options menu, as the user sees and taps it. */
public final class ScreenMenu {

    private ScreenMenu() {
    }

    /** The item the screen's menu shows, null when it has none or hides it. */
    public static MenuItem shown(Activity screen, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(itemId);
        return item != null && item.isVisible() ? item : null;
    }

    /** Taps the item the screen's menu shows; false when it shows none. */
    public static boolean choose(Activity screen, int itemId) {
        boolean chosen = shown(screen, itemId) != null
                && shadowOf(screen).getOptionsMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return chosen;
    }
}
