/*
 * Holds string resource ids, not text, for the brush tool's option labels, its delete and to-front
 * actions, the colour pipette and its colour names. Callers pass these ints to getString or
 * setText to get the shown words.
 */
package brushresources;

import com.gallavio.zefiro.R;

/**
 * Names of the brush tool's options and colours.
 */
public final class DrawableIds {
    /**
     * The private constructor keeps the class to its static constants; it is never instantiated.
     */
    private DrawableIds() {
    }

    public static final int BRUSH_COLOR_NAME = R.string.imgly_brush_option_color;
    /**
     * firstBrushOption and secondBrushOption label the size and hardness options respectively.
     */
    public static final int firstBrushOption = R.string.imgly_brush_option_size;
    public static final int secondBrushOption = R.string.imgly_brush_option_hardness;
    public static final int delete = R.string.imgly_option_delete;
    public static final int toFront = R.string.imgly_option_to_front;
    public static final int colorPipette = R.string.imgly_color_pipette;
    /**
     * Each colour entry is only a name's string id; the colour value it names is not held in this
     * class.
     */
    public static final int white = R.string.imgly_color_white;
    public static final int gray = R.string.imgly_color_gray;
    public static final int black = R.string.imgly_color_black;
    public static final int lightBlue = R.string.imgly_color_light_blue;
    public static final int blue = R.string.imgly_color_blue;
    public static final int violet = R.string.imgly_color_violet;
    public static final int purple = R.string.imgly_color_purple;
    public static final int pink = R.string.imgly_color_pink;
    public static final int red = R.string.imgly_color_red;
    public static final int orange = R.string.imgly_color_orange;
    public static final int gold = R.string.imgly_color_gold;
    public static final int yellow = R.string.imgly_color_yellow;
    public static final int lime = R.string.imgly_color_lime;
    public static final int green = R.string.imgly_color_green;
    public static final int aqua = R.string.imgly_color_aqua;
}
