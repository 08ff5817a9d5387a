package com.gallavio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

/** Test support (not a test): the menu of a list row (the row's own ActionMenuView), chosen as the user taps an item. */
public final class RowMenu {

    private RowMenu() {
    }

    /** Chooses the item in the menu of the row that shows the text; false when the row's menu has no such item. */
    public static boolean choose(Activity screen, String rowText, int itemId) {
        ShownText.of(screen); // lays the rows out
        View row = ShownText.withText(screen.getWindow().getDecorView(), rowText);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        boolean chosen = ShownText.find(row, ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return chosen;
    }
}
