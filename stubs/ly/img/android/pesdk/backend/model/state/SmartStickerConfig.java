// Stand-in for the IMG.LY SDK's SmartStickerConfig (outside code): the smart stickers' data
// provider, started and stopped with the editor screen.
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class SmartStickerConfig extends ImglyState {

    private boolean providerRunning = false;

    public void startProvider() {
        providerRunning = true;
    }

    public void stopProvider() {
        providerRunning = false;
    }
}
