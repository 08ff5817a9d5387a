// Stand-in for the IMG.LY SDK's PESDKFileDimensions (outside code): a width and height of the file.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PESDKFileDimensions {
    private double width;
    private double height;

    public double getWidth() {
        return width;
    }

    public PESDKFileDimensions setWidth(double width) {
        this.width = width;
        return this;
    }

    public double getHeight() {
        return height;
    }

    public PESDKFileDimensions setHeight(double height) {
        this.height = height;
        return this;
    }

    /**
     * @return the larger of width and height
     */
    @JsonIgnore
    public double getMax() {
        return Math.max(width, height);
    }
}
