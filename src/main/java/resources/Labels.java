/*
 * Gives each option and colour label of the text tool a constant holding its generated string id.
 * The text itself is read wherever the id is used.
 */
package resources;

import com.gallavio.zefiro.R;

/**
 * Names of the text tool's options and colours. Each colour name is the one that the brush tool
 * (brushresources.DrawableIds) gives the same colour value.
 */
public final class Labels {
    /**
     * Private constructor, because the class only holds constants.
     */
    private Labels() {
    }

    public static final int UNDO_INCREMENTAL = R.string.imgly_option_to_front;
    /**
     * The pipette and transparent entries label tools in the colour list rather than colours.
     * Transparent uses a common string rather than a colour-specific one.
     */
    public static final int WORLD_COLOR_PIPETTE_ID = R.string.imgly_color_pipette;
    public static final int WORLD_TRANSPARENT_ID = R.string.imgly_common_color_transparent;
    public static final int WORLD_WHITE_ID = R.string.imgly_color_white;
    public static final int WORLD_GRAY_ID = R.string.imgly_color_gray;
    public static final int WORLD_BLACK_ID = R.string.imgly_color_black;
    public static final int WORLD_RED_ID = R.string.imgly_color_light_blue;
    public static final int WORLD_BLUE_ID = R.string.imgly_color_blue;
    public static final int WORLD_ORANGE_ID = R.string.imgly_color_violet;
    public static final int WORLD_SILVER_O_ID = R.string.imgly_color_purple;
    public static final int WORLD_PINK_ID = R.string.imgly_color_pink;
    public static final int WORLD_PEACH_ID = R.string.imgly_color_red;
    public static final int WORLD_CREAM_ID = R.string.imgly_color_orange;
    public static final int WORLD_YELLOW_ID = R.string.imgly_color_gold;
    public static final int WORLD_PALE_ID = R.string.imgly_color_yellow;
    public static final int WORLD_LIME_ID = R.string.imgly_color_lime;
    public static final int WORLD_GREEN_ID = R.string.imgly_color_green;
    public static final int WORLD_TEAL_S_ID = R.string.imgly_color_aqua;
}
