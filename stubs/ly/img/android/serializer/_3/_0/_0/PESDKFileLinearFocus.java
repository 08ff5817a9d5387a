// Stand-in for the IMG.LY SDK's PESDKFileLinearFocus (outside code): the linear focus.
package ly.img.android.serializer._3._0._0;

public class PESDKFileLinearFocus extends PESDKFileFocusOptions {
    private PESDKFileLinearFocusOptions options;

    public PESDKFileLinearFocusOptions getOptions() {
        return options;
    }

    public PESDKFileLinearFocus setOptions(PESDKFileLinearFocusOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.LINEAR;
    }
}
