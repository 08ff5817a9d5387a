// Stand-in for the IMG.LY SDK's PESDKFileLinearFocusOptions (outside code): a linear focus: start and end point and blur radius.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileLinearFocusOptions {
    private PESDKFileVector start;
    private PESDKFileVector end;
    private Double blurRadius;

    public PESDKFileVector getStart() {
        return start;
    }

    public PESDKFileLinearFocusOptions setStart(PESDKFileVector start) {
        this.start = start;
        return this;
    }

    public PESDKFileVector getEnd() {
        return end;
    }

    public PESDKFileLinearFocusOptions setEnd(PESDKFileVector end) {
        this.end = end;
        return this;
    }

    public Double getBlurRadius() {
        return blurRadius;
    }

    public PESDKFileLinearFocusOptions setBlurRadius(double blurRadius) {
        this.blurRadius = blurRadius;
        return this;
    }
}
