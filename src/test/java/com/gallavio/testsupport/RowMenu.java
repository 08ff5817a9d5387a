package com.gallavio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

/** Test support (not a test): the menu of a list row (the row's own ActionMenuView, in a RecyclerView or a ListView), chosen as the user taps an item. */
public final class RowMenu {

    private RowMenu() {
    }

    /** Chooses the item in the menu of the row that shows the text; false when the row's menu has no such item. */
    public static boolean choose(Activity screen, String rowText, int itemId) {
        boolean chosen = menu(screen, rowText).performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return chosen;
    }

    /** The item of the menu of the row that shows the text, null when the row's menu has no such item. */
    public static MenuItem item(Activity screen, String rowText, int itemId) {
        return menu(screen, rowText).findItem(itemId);
    }

    private static Menu menu(Activity screen, String rowText) {
        ShownText.of(screen); // lays the rows out
        View row = ShownText.withText(screen.getWindow().getDecorView(), rowText);
        while (!(row.getParent() instanceof RecyclerView || row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        return ShownText.find(row, ActionMenuView.class).getMenu();
    }
}
