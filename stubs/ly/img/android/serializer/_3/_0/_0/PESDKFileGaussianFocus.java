// Stand-in for the IMG.LY SDK's PESDKFileGaussianFocus (outside code): the gaussian focus.
package ly.img.android.serializer._3._0._0;

public class PESDKFileGaussianFocus extends PESDKFileFocusOptions {
    private PESDKFileGaussianFocusOptions options;

    public PESDKFileGaussianFocusOptions getOptions() {
        return options;
    }

    public PESDKFileGaussianFocus setOptions(PESDKFileGaussianFocusOptions options) {
        this.options = options;
        return this;
    }

    @Override
    public OneOf oneOf() {
        return OneOf.GAUSSIAN;
    }
}
