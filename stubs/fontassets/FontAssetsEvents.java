// Stand-in for the IMG.LY SDK's generated event module FontAssetsEvents (outside code): made on a
// session's event source when the app's IMGLYEvents starts; the SDK's own wiring is not rebuilt.
package fontassets;

import ly.img.android.pesdk.backend.model.state.manager.g_2;

public class FontAssetsEvents {
    public FontAssetsEvents(g_2 eventSource) {
    }
}
