// Stand-in for the IMG.LY SDK's generated event module LoadingEvents (outside code): made on a
// session's event source when the app's IMGLYEvents starts; the SDK's own wiring is not rebuilt.
package loading;

import ly.img.android.pesdk.backend.model.state.manager.g_2;

public class LoadingEvents {
    public LoadingEvents(g_2 eventSource) {
    }
}
