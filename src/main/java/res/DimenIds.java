package res;

import com.gallavio.zefiro.R;

/**
 * Dimensions of the action menus' popup panel.
 */
public final class DimenIds {
    public static final int GUTTER = R.dimen.pehost5_gutter;
    public static final int PopupMenuYOffset = R.dimen.pehost5_popup_menu_y_offset;
}
