package res;

import com.gallavio.zefiro.R;

/**
 * Dimensions of the action menus' popup panel.
 */
public final class DimenIds {
    public static final int GUTTER = R.dimen.pehost5_gutter;
    public static final int PopupMenuYOffset = R.dimen.pehost5_popup_menu_y_offset;
    // collage6: the collage editors
    public static final int landscapeInset = R.dimen.collage6_landscape_inset;
    public static final int portraitInset = R.dimen.collage6_portrait_inset;
    public static final int gridSpacingHorizontal = R.dimen.collage6_grid_spacing_horizontal;
    public static final int gridSpacingVertical = R.dimen.collage6_grid_spacing_vertical;
    public static final int gridBottomInset = R.dimen.collage6_grid_bottom_inset;
    // stvc6: space between the featured tracks' rows
    public static final int rowSpacing = R.dimen.stvc6_row_spacing;
    // rtcf6: the story's scenes grid
    public static final int column_spacing = R.dimen.rtcf6_column_spacing;
    public static final int row_bottom_padding = R.dimen.rtcf6_row_bottom_padding;
    public static final int last_row_bottom_padding = R.dimen.rtcf6_last_row_bottom_padding;
    public static final int drag_border_width = R.dimen.rtcf6_drag_border_width;
}
