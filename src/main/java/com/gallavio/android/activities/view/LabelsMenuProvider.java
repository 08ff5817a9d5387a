/*
 * Builds the menus for one label, either inflated into a given context menu or as a card popup
 * presenter. getMenuTypes picks which menu resources to inflate from the label's origin, the
 * shareable flag and the source. inflateMenus inflates them in list order, and updateMenuTitles
 * then sets localized titles and the visibility of the members, add-to and remove-share items.
 * Popup selections are routed by createMenuCallback to the LabelMenuListener.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.CardActionMenuPresenter;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelMenuListener;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

import support.CardMenuInflater;

import messages.MessageLookup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Provides the menus for a label.
 */
public class LabelsMenuProvider {
    /**
     * This array is parallel to MENU_TITLE_KEYS: the item at index i gets the title looked up for
     * the key at index i, so both arrays must keep the same length and order.
     */
    private static final int[] MENU_IDS = {
            R.id.menu_label_rename,
            R.id.menu_label_delete,
            R.id.menu_label_remove_share
    };

    private static final String[] MENU_TITLE_KEYS = {
            "label_view_menu_rename",
            "label_view_menu_delete",
            "label_menu_remove_share"
    };

    /**
     * Each constant names one menu resource, and several can be inflated into the same menu one
     * after another.
     */
    private enum LabelMenu {
        COMMON_MENU(R.menu.menu_editable_label_view),
        SHAREABLE_MENU(R.menu.menu_editable_shareable_label_view),
        CHANGE_COVER_MENU(R.menu.menu_albums_editable_label_view),
        MONTAGE_PLAY_MENU(R.menu.menu_play_montage_label_view),
        JOINED_MENU(R.menu.menu_joined_label);

        private LabelMenu(int menuId) {
            this.menuId = menuId;
        }

        public int getMenuId() {
            return this.menuId;
        }

        private int menuId;
    }

    private Context context;
    private LabelMenuListener menuListener;
    private boolean shareable;
    private final Label label;

    public LabelsMenuProvider(Context context, Label label, LabelMenuListener menuListener, boolean shareable) {
        this.context = context;
        this.label = label;
        this.menuListener = menuListener;
        this.shareable = shareable;
    }

    /**
     * Returns null when there is no listener, so the popup menu then has no callback. Handled ids
     * return true to mark the selection consumed, and any other id returns false.
     */
    private MenuBuilder.Callback createMenuCallback(final Label label) {

        if (menuListener == null) {
            return null;
        }

        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menu_label_rename:
                        menuListener.onRenameLabel(label);
                        return true;
                    case R.id.menu_label_delete:
                        menuListener.onDeleteLabel(label);
                        return true;
                    case R.id.menu_label_remove_share:
                        menuListener.onRemoveShare(label);
                        return true;
                    case R.id.menu_label_get_link:
                        menuListener.onShareLabel(label);
                        return true;
                    case R.id.menu_label_setcover:
                        menuListener.onSetLabelCover(label);
                        return true;
                    case R.id.menu_label_play_montage:
                        menuListener.onLabelPicked(label);
                        return true;
                    case R.id.menu_label_addto:
                        menuListener.onAddToLabel(label);
                        return true;
                    case R.id.menu_label_view_members:
                        // This case opens the label members screen through the sync manager,
                        // passing the label id under EXTRA_LABEL_ID, instead of calling the
                        // listener.
                        Map<String, Object> data = new Hashtable<String, Object>();
                        data.put("EXTRA_LABEL_ID", label.getId());
                        Controller.getInstance().getSyncManager().showScreenWithData(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, data);
                        return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        };
    }

    /**
     * The context is cast to Activity, so populateContextMenu needs an Activity context or it
     * throws ClassCastException.
     */
    private MenuInflater getMenuInflater2(){
        Activity activity = (Activity) context;
        return activity.getMenuInflater();
    }

    /**
     * Shared labels get only the joined menu, plus the montage menu for gallery. Otherwise the
     * shareable menu comes first, then the source's menus, so a shareable gallery label gets
     * SHAREABLE, MONTAGE_PLAY, CHANGE_COVER and COMMON. An unlisted source adds nothing more. For
     * a label that is not shared, a null source makes the string switch throw, which is logged and
     * returns null.
     */
    private List<LabelMenu> getMenuTypes(String source) {
        try {
            List<LabelMenu> menuList = new ArrayList<>();
            if (label != null && (Labels.Origin.SHARED == Labels.Origin.from(label.getOrigin()))) {
                menuList.add(LabelMenu.JOINED_MENU);
                if ("gallery".equals(source)) {
                    menuList.add(LabelMenu.MONTAGE_PLAY_MENU);
                }
                return menuList;
            }

            if (shareable) {
                menuList.add(LabelMenu.SHAREABLE_MENU);
            }

            switch (source) {
                case "gallery":
                    menuList.add(LabelMenu.MONTAGE_PLAY_MENU);
                    menuList.add(LabelMenu.CHANGE_COVER_MENU);
                    menuList.add(LabelMenu.COMMON_MENU);
                    break;
                case "docs":
                    menuList.add(LabelMenu.COMMON_MENU);
                    break;
                case "music":
                    menuList.add(LabelMenu.COMMON_MENU);
                    break;
            }
            return menuList;
        } catch (Exception e) {
            // This logs only when level 0 is loggable, and the message is built lazily.
            if (LogUtils.isLoggable(0)) {
                LogUtils.logLazy("LabelsMenuProvider", () -> getErrorMessage(), e);
            }
        }

        return  null;
    }

    private MenuInflater createMenuInflater() {
        MenuInflater inflater = new CardMenuInflater(context);
        return inflater;
    }

    /**
     * A null list from a failed getMenuTypes inflates nothing; otherwise each resource is added to
     * the same menu in list order.
     */
    private void inflateMenus(List<LabelMenu> menus, Menu menu, MenuInflater inflater) {

        if (menus == null) {
            return;
        }

        for (LabelMenu item : menus) {
            inflater.inflate(item.getMenuId(), menu);
        }
    }

    /**
     * Only shared labels are touched, and their add-to item shows only when the label is
     * collaborative. Labels of other origins keep the item as inflated.
     */
    private void updateCollaborativeItem(Menu menu) {
        if (!label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
            return;
        }

        boolean isCollaborative = label.isCollaborative();
        MenuItem addToItem = menu.findItem(R.id.menu_label_addto);
        if (addToItem != null) {
            addToItem.setVisible(isCollaborative);
        }
    }

    /**
     * Default-origin labels show the members item once they have been shared, shared labels always
     * show it, and any other origin hides it.
     */
    private void updateMembersItem(Menu menu) {
        final boolean isMemberMenuVisible;

        if (label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            isMemberMenuVisible = label.haveBeenShared();
        }
        else if (label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
            isMemberMenuVisible = true;
        } else {
            isMemberMenuVisible = false;
        }

        MenuItem membersItem = menu.findItem(R.id.menu_label_view_members);
        if (membersItem != null) {
            membersItem.setVisible(isMemberMenuVisible);
        }
    }


    /**
     * Titles come from getMessageWithFallback with the key and the source, and only items present
     * in the inflated menus are retitled. The visibility rules then run on the same menu.
     */
    private void updateMenuTitles(Menu menu, String normalizedSource) {
        MessageLookup messageProvider = Controller.getInstance().getSourceManager();
        for (int i = 0; i < MENU_IDS.length; i++) {
            MenuItem item = menu.findItem(MENU_IDS[i]);
            if (item != null) {
                String message = messageProvider.getMessageWithFallback(MENU_TITLE_KEYS[i], normalizedSource);
                item.setTitle(message);
            }
        }
        updateMembersItem(menu);
        updateCollaborativeItem(menu);
        updateRemoveShareItem(menu);
    }

    /**
     * Remove-share is visible only when the label has been shared, whatever its origin.
     */
    private void updateRemoveShareItem(Menu menu) {
        boolean isMemberCollaborative = label.haveBeenShared();
        MenuItem removeShareItem = menu.findItem(R.id.menu_label_remove_share);
        if (removeShareItem != null) {
            removeShareItem.setVisible(isMemberCollaborative);
        }
    }

    /**
     * The source comes from the label argument, but the menu choice and the visibility rules use
     * the constructor's label. Inflation uses the activity's inflater, and the montage item is
     * removed at the end, so the context menu never shows it.
     */
    public void populateContextMenu(Menu menu, Label label) {
        if (label == null) {
            return;
        }

        String source = label.getLabelType();
        List<LabelMenu> menuList = getMenuTypes(source);
        MenuInflater inflater = getMenuInflater2();
        final String normalizedSource = label.getLabelType();

        inflateMenus(menuList, menu, inflater);
        updateMenuTitles(menu, normalizedSource);
        menu.removeItem(R.id.menu_label_play_montage);
    }

    /**
     * Builds a MenuBuilder wired to the listener callback and attaches a CardActionMenuPresenter
     * limited to the screen width in pixels and to itemLimit items, with room reserved for
     * overflow. Unlike the context menu, this keeps the montage item and takes the source from the
     * argument.
     */
    public CardActionMenuPresenter createPopupMenu(String source, int itemLimit) {
        final MenuBuilder menu = new MenuBuilder(context);
        final MenuBuilder.Callback menuCallback = createMenuCallback(label);
        menu.setCallback(menuCallback);

        final CardActionMenuPresenter popup = new CardActionMenuPresenter(context);
        popup.setReserveOverflow(true);
        int availableSpace = context.getResources().getDisplayMetrics().widthPixels;
        popup.setWidthLimit(availableSpace, true);

        popup.setItemLimit(itemLimit);

        MenuInflater inflater = createMenuInflater();
        String normalizedSource = source;
        List<LabelMenu> menus = getMenuTypes(normalizedSource);

        inflateMenus(menus, menu, inflater);
        updateMenuTitles(menu, normalizedSource);

        menu.addMenuPresenter(popup, context);
        return popup;
    }

    private static String getErrorMessage() {
        return "Error getting the menu of the label";
    }
}
