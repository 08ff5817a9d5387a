/*
 * Drawable resource ids for the icons of the frame tool's vertical flip, horizontal flip,
 * auto-flip and bring-to-front options.
 */
package frameresources;

import com.gallavio.zefiro.R;

/**
 * Icons of the frame tool's options.
 */
public final class ImageResIds {
    private ImageResIds() {
    }

    public static final int flipVerticalIcon = R.drawable.imgly_icon_vertical_flip;
    public static final int flipHorizontalIcon = R.drawable.imgly_icon_horizontal_flip;
    public static final int autoFlipIcon = R.drawable.imgly_icon_auto_flip;
    public static final int imgly_icon_to_front = R.drawable.imgly_icon_to_front;
}
