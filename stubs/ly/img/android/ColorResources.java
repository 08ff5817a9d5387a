// Stand-in for the IMG.LY SDK's ColorResources (outside code): ids of the colours it draws with.
package ly.img.android;

import com.gallavio.zefiro.R;

public final class ColorResources {
    private ColorResources() {
    }

    public static final int cropGridColor = R.color.imgly_crop_grid_color;
    public static final int edgeColor = R.color.imgly_edge_color;
    public static final int lineColor = R.color.imgly_line_color;
}
