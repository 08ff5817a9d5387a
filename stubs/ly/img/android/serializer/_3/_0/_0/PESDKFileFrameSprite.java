// Stand-in for the IMG.LY SDK's PESDKFileFrameSprite (outside code): the frame layer.
package ly.img.android.serializer._3._0._0;

public class PESDKFileFrameSprite extends PESDKFileSprite {
    private PESDKFileFrameSpriteOptions options;

    public PESDKFileFrameSpriteOptions getOptions() {
        return options;
    }

    public PESDKFileFrameSprite setOptions(PESDKFileFrameSpriteOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.FRAME;
    }
}
