// Stand-in for the IMG.LY SDK's PESDKFileFocusOperation (outside code): the focus (tilt-shift) operation.
package ly.img.android.serializer._3._0._0;

public class PESDKFileFocusOperation extends PESDKFileOperation {
    private PESDKFileFocusOptions options;

    public PESDKFileFocusOptions getOptions() {
        return options;
    }

    public PESDKFileFocusOperation setOptions(PESDKFileFocusOptions options) {
        this.options = options;
        return this;
    }
}
