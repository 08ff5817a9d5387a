// Stand-in for the IMG.LY SDK's PESDKFileOverlaySprite (outside code): the overlay layer.
package ly.img.android.serializer._3._0._0;

public class PESDKFileOverlaySprite extends PESDKFileSprite {
    private PESDKFileOverlaySpriteOptions options;

    public PESDKFileOverlaySpriteOptions getOptions() {
        return options;
    }

    public PESDKFileOverlaySprite setOptions(PESDKFileOverlaySpriteOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.OVERLAY;
    }
}
