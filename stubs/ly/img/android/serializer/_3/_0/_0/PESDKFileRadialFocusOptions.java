// Stand-in for the IMG.LY SDK's PESDKFileRadialFocusOptions (outside code): a radial focus: centre (start), a point on the radius (end), gradient radius and blur radius.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileRadialFocusOptions {
    private PESDKFileVector start;
    private PESDKFileVector end;
    private Double gradientRadius;
    private Double blurRadius;

    public PESDKFileVector getStart() {
        return start;
    }

    public PESDKFileRadialFocusOptions setStart(PESDKFileVector start) {
        this.start = start;
        return this;
    }

    public PESDKFileVector getEnd() {
        return end;
    }

    public PESDKFileRadialFocusOptions setEnd(PESDKFileVector end) {
        this.end = end;
        return this;
    }

    public Double getGradientRadius() {
        return gradientRadius;
    }

    public PESDKFileRadialFocusOptions setGradientRadius(double gradientRadius) {
        this.gradientRadius = gradientRadius;
        return this;
    }

    public Double getBlurRadius() {
        return blurRadius;
    }

    public PESDKFileRadialFocusOptions setBlurRadius(double blurRadius) {
        this.blurRadius = blurRadius;
        return this;
    }
}
