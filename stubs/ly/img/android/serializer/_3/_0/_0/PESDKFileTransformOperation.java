// Stand-in for the IMG.LY SDK's PESDKFileTransformOperation (outside code): the crop operation (crop corners, aspect and fine rotation).
package ly.img.android.serializer._3._0._0;

public class PESDKFileTransformOperation extends PESDKFileOperation {
    private PESDKFileTransformOptions options;

    public PESDKFileTransformOptions getOptions() {
        return options;
    }

    public PESDKFileTransformOperation setOptions(PESDKFileTransformOptions options) {
        this.options = options;
        return this;
    }
}
