package res;

import com.gallavio.zefiro.R;

/**
 * Colours of a media tile's transfer progress bar: running, slow and paused.
 */
public final class ColorIds {
    public static final int transferRunning = R.color.stvc6_transfer_running;
    public static final int transferSlow = R.color.stvc6_transfer_slow;
    public static final int transferPaused = R.color.stvc6_transfer_paused;
    // rtcf6: the border of a dragged scene
    public static final int drag_border_color = R.color.rtcf6_drag_border;
}
