package com.gallavio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

/** Test support (not a test): the screen's options menu, as the user sees and taps it. */
public final class ScreenMenu {

    private ScreenMenu() {
    }

    /** The item the screen's menu shows, null when it has none or hides it. */
    public static MenuItem shown(Activity screen, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = menu(screen, itemId);
        MenuItem item = menu == null ? null : menu.findItem(itemId);
        return item != null && item.isVisible() ? item : null;
    }

    /** Taps the item the screen's menu shows; false when it shows none. */
    public static boolean choose(Activity screen, int itemId) {
        boolean chosen = shown(screen, itemId) != null
                && menu(screen, itemId).performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return chosen;
    }

    /**
     * The options menu Robolectric caught (a screen whose onCreateOptionsMenu calls Activity's),
     * else the menu of the toolbar (its own or the theme's action bar) that holds the item.
     */
    private static Menu menu(Activity screen, int itemId) {
        Menu caught = shadowOf(screen).getOptionsMenu();
        return caught != null ? caught : toolbarMenu(screen.getWindow().getDecorView(), itemId);
    }

    private static Menu toolbarMenu(View view, int itemId) {
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(itemId) != null) {
            return ((Toolbar) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu found = toolbarMenu(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
