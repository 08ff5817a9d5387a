// Stand-in for the IMG.LY SDK's PESDKFilePath (outside code): one brush stroke: its points and its brush.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFilePath {
    private List<PESDKFileVector> points;
    private PESDKFileBrushFace brush;

    public List<PESDKFileVector> getPoints() {
        return points;
    }

    public PESDKFilePath setPoints(List<PESDKFileVector> points) {
        this.points = points;
        return this;
    }

    public PESDKFileBrushFace getBrush() {
        return brush;
    }

    public PESDKFilePath setBrush(PESDKFileBrushFace brush) {
        this.brush = brush;
        return this;
    }
}
