// Stand-in for the IMG.LY SDK's PESDKFileGaussianFocusOptions (outside code): a gaussian focus: its blur radius.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileGaussianFocusOptions {
    private Double blurRadius;

    public Double getBlurRadius() {
        return blurRadius;
    }

    public PESDKFileGaussianFocusOptions setBlurRadius(double blurRadius) {
        this.blurRadius = blurRadius;
        return this;
    }
}
