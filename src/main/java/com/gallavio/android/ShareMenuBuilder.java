/*
 * Adds two share entries, "share via" and "get link", to a menu item's submenu. Their titles are
 * looked up from the controller's source manager strings.
 */
package com.gallavio.android;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

public class ShareMenuBuilder {

    /**
     * menuItem must already have a submenu, because the entries are added to what getSubMenu
     * returns.
     */
    public static void addShareItems(MenuItem menuItem, Context context) {
        final SubMenu menu = menuItem.getSubMenu();
        menu.add(0, R.id.menuid_share_via, 0,
                Controller.getInstance().getSourceManager().getString("share_via"));
        menu.add(0, R.id.menuid_get_link, 0,
                Controller.getInstance().getSourceManager().getString("share_get_link"));
    }

}
