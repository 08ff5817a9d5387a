package pager;

import android.view.Menu;

/**
 * A pager of items. Each page fragment gets these callbacks from its host.
 */
public interface ItemPager {

    interface PageCallbacks {
        void onClose();

        boolean wasShareClicked();

        void resetShareFlag(Menu menu);

        void triggerShare();
    }
}
