// Stand-in for the IMG.LY SDK's PESDKFileOrientationOperation (outside code): the orientation operation (90° steps and flips).
package ly.img.android.serializer._3._0._0;

public class PESDKFileOrientationOperation extends PESDKFileOperation {
    private PESDKFileOrientationOptions options;

    public PESDKFileOrientationOptions getOptions() {
        return options;
    }

    public PESDKFileOrientationOperation setOptions(PESDKFileOrientationOptions options) {
        this.options = options;
        return this;
    }
}
