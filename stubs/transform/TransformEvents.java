// Stand-in for the IMG.LY SDK's generated event module TransformEvents (outside code): made on a
// session's event source when the app's IMGLYEvents starts; the SDK's own wiring is not rebuilt.
package transform;

import ly.img.android.pesdk.backend.model.state.manager.g_2;

public class TransformEvents {
    public TransformEvents(g_2 eventSource) {
    }
}
