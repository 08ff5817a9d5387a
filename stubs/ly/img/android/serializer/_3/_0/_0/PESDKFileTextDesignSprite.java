// Stand-in for the IMG.LY SDK's PESDKFileTextDesignSprite (outside code): a text design layer.
package ly.img.android.serializer._3._0._0;

public class PESDKFileTextDesignSprite extends PESDKFileSprite {
    private PESDKFileTextDesignSpriteOptions options;

    public PESDKFileTextDesignSpriteOptions getOptions() {
        return options;
    }

    public PESDKFileTextDesignSprite setOptions(PESDKFileTextDesignSpriteOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.TEXT_DESIGN;
    }
}
