/*
 * Builds a MenuBuilder from one or more menu resources and shows it in the given ActionMenuView.
 * The resources are inflated in argument order with CardMenuInflater. The CardActionMenuPresenter
 * reserves an overflow, is width-limited to the display width and has no item-count limit, and the
 * callback receives item selections.
 */
package com.gallavio.android.adapters;

import android.content.Context;
import android.view.MenuInflater;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.CardActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;

import support.CardMenuInflater;

public class ActionMenuBuilder {

    public static void inflateMenu(
            ActionMenuView menuView,
            Context context,
            MenuBuilder.Callback listener,
            Integer... menus) {
        MenuBuilder menu = new MenuBuilder(context);
        menu.setCallback(listener);
        CardActionMenuPresenter presenter = new CardActionMenuPresenter(context);
        presenter.setReserveOverflow(true);
        presenter.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        presenter.setItemLimit(Integer.MAX_VALUE);
        final MenuInflater inflater = new CardMenuInflater(context);
        for (Integer menuRes : menus) {
            inflater.inflate(menuRes, menu);
        }
        menu.addMenuPresenter(
                presenter,
                context);
        menuView.setPresenter(presenter);
        // Pushes the inflated items into the menu view right away.
        presenter.updateMenuView(true);
    }
}
