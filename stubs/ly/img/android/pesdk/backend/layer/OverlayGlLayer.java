// Stand-in for the IMG.LY SDK's OverlayGlLayer (outside code, part of its OpenGL renderer): the layer
// that blends the overlay image over the picture. The renderer is not rebuilt: it draws nothing.
package ly.img.android.pesdk.backend.layer;

import ly.img.android.pesdk.backend.layer.base.LayerBase;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class OverlayGlLayer extends LayerBase {

    public OverlayGlLayer(StateHandler stateHandler, OverlaySettings settings) {
        super(stateHandler);
    }
}
