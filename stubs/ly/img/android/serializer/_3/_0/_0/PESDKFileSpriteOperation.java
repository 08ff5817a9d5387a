// Stand-in for the IMG.LY SDK's PESDKFileSpriteOperation (outside code): the sprite operation: the layers (stickers, texts, brush, frame, overlay).
package ly.img.android.serializer._3._0._0;

public class PESDKFileSpriteOperation extends PESDKFileOperation {
    private PESDKFileSpriteOptions options;

    public PESDKFileSpriteOptions getOptions() {
        return options;
    }

    public PESDKFileSpriteOperation setOptions(PESDKFileSpriteOptions options) {
        this.options = options;
        return this;
    }
}
