/*
 * Turns the release of the back key into a call to a dismiss listener, with a three-way result for
 * the caller.
 */
package ui.view;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class BackPressHandler {

    private ViewGroup container;
    private View.OnClickListener dismissListener;

    public BackPressHandler(ViewGroup container, View.OnClickListener dismissListener ){
        this.container = container;
        this.dismissListener = dismissListener;
    }

    /**
     * Returns true when a back-key ACTION_UP reaches a listener, false for that release with no
     * listener, and null for a null event, another key, or a back-key ACTION_DOWN.
     */
    public Boolean handleBackKey( KeyEvent event ){
        if( event != null ){
            if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
                if( event.getAction() == KeyEvent.ACTION_UP )
                    if( dismissListener != null ){
                        dismissListener.onClick(container);
                        return true;
                    } else {
                        return false;
                    }
            }
        }
        return null;
    }
}
