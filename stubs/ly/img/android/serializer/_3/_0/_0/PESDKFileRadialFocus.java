// Stand-in for the IMG.LY SDK's PESDKFileRadialFocus (outside code): the radial focus.
package ly.img.android.serializer._3._0._0;

public class PESDKFileRadialFocus extends PESDKFileFocusOptions {
    private PESDKFileRadialFocusOptions options;

    public PESDKFileRadialFocusOptions getOptions() {
        return options;
    }

    public PESDKFileRadialFocus setOptions(PESDKFileRadialFocusOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.RADIAL;
    }
}
