// Stand-in for the IMG.LY SDK's PESDKFileTransformOptions (outside code): the crop: start/end corners in relative image coordinates, the aspect's dimensions, an aspect preset identifier and the fine rotation in radians.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileTransformOptions {
    private PESDKFileVector start;
    private PESDKFileVector end;
    private PESDKFileDimensions dimensions;
    private Double rotation;
    private String identifier;

    public PESDKFileVector getStart() {
        return start;
    }

    public PESDKFileTransformOptions setStart(PESDKFileVector start) {
        this.start = start;
        return this;
    }

    public PESDKFileVector getEnd() {
        return end;
    }

    public PESDKFileTransformOptions setEnd(PESDKFileVector end) {
        this.end = end;
        return this;
    }

    public PESDKFileDimensions getDimensions() {
        return dimensions;
    }

    public PESDKFileTransformOptions setDimensions(PESDKFileDimensions dimensions) {
        this.dimensions = dimensions;
        return this;
    }

    public Double getRotation() {
        return rotation;
    }

    public PESDKFileTransformOptions setRotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileTransformOptions setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }
}
