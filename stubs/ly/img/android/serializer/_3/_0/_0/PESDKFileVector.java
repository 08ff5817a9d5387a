// Stand-in for the IMG.LY SDK's PESDKFileVector (outside code): a point (x, y) of the file, relative to the crop.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PESDKFileVector {
    private Double x;
    private Double y;

    public Double getX() {
        return x;
    }

    public PESDKFileVector setX(double x) {
        this.x = x;
        return this;
    }

    public Double getY() {
        return y;
    }

    public PESDKFileVector setY(double y) {
        this.y = y;
        return this;
    }

    /**
     * @return a new point array {x, y}
     */
    @JsonIgnore
    public float[] getValue() {
        return new float[]{x.floatValue(), y.floatValue()};
    }
}
