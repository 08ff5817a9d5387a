package share;

import android.view.Menu;

/**
 * The share menu of a preview screen and the page that shows it.
 */
public interface ShareMenuController {

    interface Listener {
        void onBottomMenuPrepared(Menu menu);

        void closeMenu();

        boolean isShareRequested();

        void triggerShare();
    }
}
