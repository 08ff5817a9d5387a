// Stand-in for the IMG.LY SDK's PESDKFileTextSprite (outside code): a text layer.
package ly.img.android.serializer._3._0._0;

public class PESDKFileTextSprite extends PESDKFileSprite {
    private PESDKFileTextSpriteOptions options;

    public PESDKFileTextSpriteOptions getOptions() {
        return options;
    }

    public PESDKFileTextSprite setOptions(PESDKFileTextSpriteOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.TEXT;
    }
}
