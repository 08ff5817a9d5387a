// Stand-in for the IMG.LY SDK's PESDKFileColor (outside code): an RGBA colour, written as four components 0..1.
package ly.img.android.serializer._3._0._0;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public class PESDKFileColor {
    private float[] rgba = {0f, 0f, 0f, 0f};

    public PESDKFileColor() {
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public PESDKFileColor(float[] rgba) {
        this.rgba = rgba;
    }

    @JsonValue
    public float[] getRgba() {
        return rgba;
    }

    /**
     * @param color an ARGB colour int
     */
    public PESDKFileColor setColor(int color) {
        rgba = new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f};
        return this;
    }

    /**
     * @return the colour as an ARGB colour int
     */
    public int getValue() {
        return Color.argb(Math.round(rgba[3] * 255), Math.round(rgba[0] * 255), Math.round(rgba[1] * 255), Math.round(rgba[2] * 255));
    }
}
