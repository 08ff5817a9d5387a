// Stand-in for the IMG.LY SDK's PESDKFileMirroredFocus (outside code): the mirrored focus.
package ly.img.android.serializer._3._0._0;

public class PESDKFileMirroredFocus extends PESDKFileFocusOptions {
    private PESDKFileMirroredFocusOptions options;

    public PESDKFileMirroredFocusOptions getOptions() {
        return options;
    }

    public PESDKFileMirroredFocus setOptions(PESDKFileMirroredFocusOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.MIRRORED;
    }
}
