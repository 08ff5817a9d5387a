// Stand-in for the IMG.LY SDK's PESDKFileAdjustmentsOptions (outside code): the colour adjustment values; a missing value leaves the setting as it is.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileAdjustmentsOptions {
    private Double gamma;
    private Double whites;
    private Double blacks;
    private Double clarity;
    private Double shadows;
    private Double contrast;
    private Double exposure;
    private Double highlights;
    private Double saturation;
    private Double brightness;
    private Double temperature;
    private Double sharpness;

    public Double getGamma() {
        return gamma;
    }

    public PESDKFileAdjustmentsOptions setGamma(double gamma) {
        this.gamma = gamma;
        return this;
    }

    public Double getWhites() {
        return whites;
    }

    public PESDKFileAdjustmentsOptions setWhites(double whites) {
        this.whites = whites;
        return this;
    }

    public Double getBlacks() {
        return blacks;
    }

    public PESDKFileAdjustmentsOptions setBlacks(double blacks) {
        this.blacks = blacks;
        return this;
    }

    public Double getClarity() {
        return clarity;
    }

    public PESDKFileAdjustmentsOptions setClarity(double clarity) {
        this.clarity = clarity;
        return this;
    }

    public Double getShadows() {
        return shadows;
    }

    public PESDKFileAdjustmentsOptions setShadows(double shadows) {
        this.shadows = shadows;
        return this;
    }

    public Double getContrast() {
        return contrast;
    }

    public PESDKFileAdjustmentsOptions setContrast(double contrast) {
        this.contrast = contrast;
        return this;
    }

    public Double getExposure() {
        return exposure;
    }

    public PESDKFileAdjustmentsOptions setExposure(double exposure) {
        this.exposure = exposure;
        return this;
    }

    public Double getHighlights() {
        return highlights;
    }

    public PESDKFileAdjustmentsOptions setHighlights(double highlights) {
        this.highlights = highlights;
        return this;
    }

    public Double getSaturation() {
        return saturation;
    }

    public PESDKFileAdjustmentsOptions setSaturation(double saturation) {
        this.saturation = saturation;
        return this;
    }

    public Double getBrightness() {
        return brightness;
    }

    public PESDKFileAdjustmentsOptions setBrightness(double brightness) {
        this.brightness = brightness;
        return this;
    }

    public Double getTemperature() {
        return temperature;
    }

    public PESDKFileAdjustmentsOptions setTemperature(double temperature) {
        this.temperature = temperature;
        return this;
    }

    public Double getSharpness() {
        return sharpness;
    }

    public PESDKFileAdjustmentsOptions setSharpness(double sharpness) {
        this.sharpness = sharpness;
        return this;
    }
}
