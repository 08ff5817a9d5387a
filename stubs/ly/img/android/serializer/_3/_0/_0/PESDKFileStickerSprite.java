// Stand-in for the IMG.LY SDK's PESDKFileStickerSprite (outside code): an image sticker layer.
package ly.img.android.serializer._3._0._0;

public class PESDKFileStickerSprite extends PESDKFileSprite {
    private PESDKFileStickerSpriteOptions options;

    public PESDKFileStickerSpriteOptions getOptions() {
        return options;
    }

    public PESDKFileStickerSprite setOptions(PESDKFileStickerSpriteOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.STICKER;
    }
}
