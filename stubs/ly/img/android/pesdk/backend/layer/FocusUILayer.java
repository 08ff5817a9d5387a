// Stand-in for the IMG.LY SDK's FocusUILayer (outside code, part of its renderer): the layer that
// shows the focus handles; the renderer is not rebuilt, so it draws nothing.
package ly.img.android.pesdk.backend.layer;

import ly.img.android.pesdk.backend.layer.base.LayerBase;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class FocusUILayer extends LayerBase {

    public FocusUILayer(StateHandler stateHandler) {
        super(stateHandler);
    }
}
