// Stand-in for the IMG.LY SDK's PESDKFileBrushSprite (outside code): the brush layer.
package ly.img.android.serializer._3._0._0;

public class PESDKFileBrushSprite extends PESDKFileSprite {
    private PESDKFileBrushOptions options;

    public PESDKFileBrushOptions getOptions() {
        return options;
    }

    public PESDKFileBrushSprite setOptions(PESDKFileBrushOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.BRUSH;
    }
}
