/*
 * show cancels any running fade, makes the bar visible and animates alpha up to 1. hide cancels
 * and animates alpha down to 0, then sets GONE when the fade ends.
 */
package com.altarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A progress spinner that fades in on show() and out on hide().
 */
public class FadingProgressBar extends ProgressBar {

    private long showMillis = 200;
    private long hideMillis = 200;

    public FadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        // Cancelling first stops a pending hide's end action from setting the bar GONE after it
        // has been shown again.
        animate().cancel();
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(showMillis).start();
    }

    public void hide() {
        animate().cancel();
        animate().alpha(0f).setDuration(hideMillis).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * A new duration takes effect from the next show or hide call.
     */
    public void setShowAnimationDuration(long millis) {
        showMillis = millis;
    }

    public void setHideAnimationDuration(long millis) {
        hideMillis = millis;
    }
}
