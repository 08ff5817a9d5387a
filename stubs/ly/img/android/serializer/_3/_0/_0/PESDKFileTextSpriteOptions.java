// Stand-in for the IMG.LY SDK's PESDKFileTextSpriteOptions (outside code): a text layer: text, font, alignment, colours, position, rotation (radians), font size, maximum width and flips.
package ly.img.android.serializer._3._0._0;

import android.graphics.Paint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileTextSpriteOptions {
    private String text;
    private String fontIdentifier;
    private Alignment alignment;
    private PESDKFileSuperColor color;
    private PESDKFileSuperColor backgroundColor;
    private PESDKFileVector position;
    private double rotation;
    private double fontSize;
    private double maxWidth;
    private Boolean flipHorizontally;
    private Boolean flipVertically;

    public String getText() {
        return text;
    }

    public PESDKFileTextSpriteOptions setText(String text) {
        this.text = text;
        return this;
    }

    public String getFontIdentifier() {
        return fontIdentifier;
    }

    public PESDKFileTextSpriteOptions setFontIdentifier(String fontIdentifier) {
        this.fontIdentifier = fontIdentifier;
        return this;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public PESDKFileTextSpriteOptions setAlignment(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public PESDKFileSuperColor getColor() {
        return color;
    }

    public PESDKFileTextSpriteOptions setColor(PESDKFileSuperColor color) {
        this.color = color;
        return this;
    }

    public PESDKFileSuperColor getBackgroundColor() {
        return backgroundColor;
    }

    public PESDKFileTextSpriteOptions setBackgroundColor(PESDKFileSuperColor backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public PESDKFileVector getPosition() {
        return position;
    }

    public PESDKFileTextSpriteOptions setPosition(PESDKFileVector position) {
        this.position = position;
        return this;
    }

    public double getRotation() {
        return rotation;
    }

    public PESDKFileTextSpriteOptions setRotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public double getFontSize() {
        return fontSize;
    }

    public PESDKFileTextSpriteOptions setFontSize(double fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public double getMaxWidth() {
        return maxWidth;
    }

    public PESDKFileTextSpriteOptions setMaxWidth(double maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public Boolean getFlipHorizontally() {
        return flipHorizontally;
    }

    public PESDKFileTextSpriteOptions setFlipHorizontally(Boolean flipHorizontally) {
        this.flipHorizontally = flipHorizontally;
        return this;
    }

    public Boolean getFlipVertically() {
        return flipVertically;
    }

    public PESDKFileTextSpriteOptions setFlipVertically(Boolean flipVertically) {
        this.flipVertically = flipVertically;
        return this;
    }

    public enum Alignment {
        LEFT(Paint.Align.LEFT), CENTER(Paint.Align.CENTER), RIGHT(Paint.Align.RIGHT);

        private final Paint.Align value;

        Alignment(Paint.Align value) {
            this.value = value;
        }

        public Paint.Align getValue() {
            return value;
        }

        public static Alignment fromValue(Paint.Align value) {
            for (Alignment alignment : values()) {
                if (alignment.value == value) {
                    return alignment;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }

        @JsonCreator
        public static Alignment fromName(String name) {
            return valueOf(name.toUpperCase(java.util.Locale.ROOT));
        }

        @JsonValue
        @Override
        public String toString() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
