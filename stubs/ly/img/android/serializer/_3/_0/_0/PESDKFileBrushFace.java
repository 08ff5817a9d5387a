// Stand-in for the IMG.LY SDK's PESDKFileBrushFace (outside code): the brush of a stroke: colour, hardness and size.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileBrushFace {
    private PESDKFileSuperColor color;
    private double hardness;
    private double size;

    public PESDKFileSuperColor getColor() {
        return color;
    }

    public PESDKFileBrushFace setColor(PESDKFileSuperColor color) {
        this.color = color;
        return this;
    }

    public double getHardness() {
        return hardness;
    }

    public PESDKFileBrushFace setHardness(double hardness) {
        this.hardness = hardness;
        return this;
    }

    public double getSize() {
        return size;
    }

    public PESDKFileBrushFace setSize(double size) {
        this.size = size;
        return this;
    }
}
