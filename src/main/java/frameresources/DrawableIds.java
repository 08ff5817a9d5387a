/*
 * String resource ids for the labels of the frame tool's flip, auto-flip and bring-to-front
 * options.
 */
package frameresources;

import com.gallavio.zefiro.R;

/**
 * Names of the frame tool's options.
 */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int flipVertical = R.string.imgly_frame_option_flip_vertical;
    public static final int flipHorizontal = R.string.imgly_frame_option_flip_horizontal;
    public static final int autoFlip = R.string.imgly_frame_option_auto_flip;
    public static final int toFront = R.string.imgly_option_to_front;
}
