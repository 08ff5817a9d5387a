/*
 * Drawable resource ids for the brush tool's colour swatch layers, its size and hardness option
 * icons, and its delete, to-front, undo and redo icons.
 */
package brushresources;

import com.gallavio.zefiro.R;

/**
 * Icons of the brush tool's options.
 */
public final class ImageResIds {
    /**
     * The private constructor keeps the class to its constants.
     */
    private ImageResIds() {
    }

    public static final int COLOR_FILL_MASK = R.drawable.imgly_color_fill_mask;
    public static final int COLOR_FILL_OVERLAY = R.drawable.imgly_color_fill_overlay;
    public static final int firstBrushOptionIcon = R.drawable.imgly_icon_brush_size;
    public static final int secondBrushOptionIcon = R.drawable.imgly_icon_brush_hardness;
    public static final int imgly_icon_delete = R.drawable.imgly_icon_delete;
    public static final int imgly_icon_to_front = R.drawable.imgly_icon_to_front;
    public static final int redoIcon = R.drawable.imgly_icon_redo;
    public static final int undoIcon = R.drawable.imgly_icon_undo;
}
