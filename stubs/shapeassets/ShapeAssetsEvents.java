// Stand-in for the IMG.LY SDK's generated event module ShapeAssetsEvents (outside code): made on a
// session's event source when the app's IMGLYEvents starts; the SDK's own wiring is not rebuilt.
package shapeassets;

import ly.img.android.pesdk.backend.model.state.manager.g_2;

public class ShapeAssetsEvents {
    public ShapeAssetsEvents(g_2 eventSource) {
    }
}
