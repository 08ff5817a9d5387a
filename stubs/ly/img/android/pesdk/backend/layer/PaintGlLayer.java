// Stand-in for the IMG.LY SDK's PaintGlLayer (outside code, part of its OpenGL renderer): the layer
// that draws the brush strokes. The renderer is not rebuilt: it draws nothing.
package ly.img.android.pesdk.backend.layer;

import ly.img.android.pesdk.backend.layer.base.LayerBase;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class PaintGlLayer extends LayerBase {

    public PaintGlLayer(StateHandler stateHandler, BrushSettings settings) {
        super(stateHandler);
    }
}
