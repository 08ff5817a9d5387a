// Stand-in for the IMG.LY SDK's PESDKFileAdjustments (outside code): a sticker's own brightness, contrast and saturation.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileAdjustments {
    private double brightness;
    private double contrast;
    private double saturation;

    public double getBrightness() {
        return brightness;
    }

    public PESDKFileAdjustments setBrightness(double brightness) {
        this.brightness = brightness;
        return this;
    }

    public double getContrast() {
        return contrast;
    }

    public PESDKFileAdjustments setContrast(double contrast) {
        this.contrast = contrast;
        return this;
    }

    public double getSaturation() {
        return saturation;
    }

    public PESDKFileAdjustments setSaturation(double saturation) {
        this.saturation = saturation;
        return this;
    }
}
