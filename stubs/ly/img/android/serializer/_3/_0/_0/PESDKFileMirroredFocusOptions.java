// Stand-in for the IMG.LY SDK's PESDKFileMirroredFocusOptions (outside code): a mirrored focus: start and end point, size, gradient size and blur radius.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileMirroredFocusOptions {
    private PESDKFileVector start;
    private PESDKFileVector end;
    private Double size;
    private Double gradientSize;
    private Double blurRadius;

    public PESDKFileVector getStart() {
        return start;
    }

    public PESDKFileMirroredFocusOptions setStart(PESDKFileVector start) {
        this.start = start;
        return this;
    }

    public PESDKFileVector getEnd() {
        return end;
    }

    public PESDKFileMirroredFocusOptions setEnd(PESDKFileVector end) {
        this.end = end;
        return this;
    }

    public Double getSize() {
        return size;
    }

    public PESDKFileMirroredFocusOptions setSize(double size) {
        this.size = size;
        return this;
    }

    public Double getGradientSize() {
        return gradientSize;
    }

    public PESDKFileMirroredFocusOptions setGradientSize(double gradientSize) {
        this.gradientSize = gradientSize;
        return this;
    }

    public Double getBlurRadius() {
        return blurRadius;
    }

    public PESDKFileMirroredFocusOptions setBlurRadius(double blurRadius) {
        this.blurRadius = blurRadius;
        return this;
    }
}
