// Stand-in for the IMG.LY SDK's UiOverlayDrawer (outside code): something drawn over the editor
// preview, on the canvas of the editor view.
package ly.img.android.pesdk.backend.views;

import android.graphics.Canvas;

public interface UiOverlayDrawer {
    void draw(Canvas canvas);
}
