// Stand-in for the IMG.LY SDK's PESDKFileOverlaySpriteOptions (outside code): the overlay layer: overlay identifier, blend mode and intensity.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileOverlaySpriteOptions {
    private String identifier;
    private BlendMode blendMode;
    private Double intensity;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileOverlaySpriteOptions setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public PESDKFileOverlaySpriteOptions setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
        return this;
    }

    public Double getIntensity() {
        return intensity;
    }

    public PESDKFileOverlaySpriteOptions setIntensity(double intensity) {
        this.intensity = intensity;
        return this;
    }

    public enum BlendMode {
        NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN, HARD_LIGHT, SOFT_LIGHT, COLOR_BURN, LINEAR_BURN,
        LIGHTEN_COLOR, DARKEN_COLOR;

        /**
         * @return the blend mode of the given id (the blend mode asset's identifier)
         */
        @JsonCreator
        public static BlendMode fromValue(String value) {
            for (BlendMode mode : values()) {
                if (mode.toString().equals(value)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException(value);
        }

        @JsonValue
        @Override
        public String toString() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
