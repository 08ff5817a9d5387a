// Stand-in for the IMG.LY SDK's RoxSaveOperation (outside code): the last step of the render chain,
// which hands the savers the rendered picture. No renderer here: it counts who holds the low
// priority background encoding, and no rendered tile is ever done.
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.models.Request;

public class RoxSaveOperation extends RoxOperation {

    private static int lowPriorityHolders = 0;

    private final StateHandler stateHandler;

    public RoxSaveOperation(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    /**
     * @return the rendered picture tile of the request, or null while it isn't done (always: the
     * renderer is not rebuilt)
     */
    public GlTexture requestSourceAsTextureIfDone(Request request) {
        return null;
    }

    public static synchronized void acquireLowPriorityBackgroundEncoding() {
        lowPriorityHolders++;
    }

    public static synchronized void releaseLowPriorityBackgroundEncoding() {
        if (lowPriorityHolders > 0) {
            lowPriorityHolders--;
        }
    }
}
