// Stand-in for the IMG.LY SDK's PESDKFileSpriteOptions (outside code): the layers of the sprite operation, in order.
package ly.img.android.serializer._3._0._0;

import java.util.ArrayList;
import java.util.List;

public class PESDKFileSpriteOptions {
    private List<PESDKFileSprite> sprites = new ArrayList<>();

    public List<PESDKFileSprite> getSprites() {
        return sprites;
    }

    public PESDKFileSpriteOptions setSprites(List<PESDKFileSprite> sprites) {
        this.sprites = sprites;
        return this;
    }

    public PESDKFileSpriteOptions addSprite(PESDKFileSprite sprite) {
        sprites.add(sprite);
        return this;
    }
}
