package resources;

import com.gallavio.zefiro.R;

/**
 * Icons of the text tool's quick options.
 */
public final class Icons {
    private Icons() {
    }

    public static final int ORANGE = R.drawable.imgly_icon_to_front;
    public static final int UNDO_INCREMENTAL = R.drawable.imgly_icon_undo;
    public static final int REDO = R.drawable.imgly_icon_redo;
}
