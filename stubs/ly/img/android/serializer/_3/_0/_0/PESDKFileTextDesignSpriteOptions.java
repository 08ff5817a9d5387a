// Stand-in for the IMG.LY SDK's PESDKFileTextDesignSpriteOptions (outside code): a text design layer: design identifier, text, seed, colour, padding, inversion, position, rotation (radians), width and flips.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileTextDesignSpriteOptions {
    private String identifier;
    private String text;
    private long seed;
    private PESDKFileSuperColor color;
    private Double padding;
    private boolean inverted;
    private PESDKFileVector position;
    private double rotation;
    private double width;
    private Boolean flipHorizontally;
    private Boolean flipVertically;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileTextDesignSpriteOptions setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getText() {
        return text;
    }

    public PESDKFileTextDesignSpriteOptions setText(String text) {
        this.text = text;
        return this;
    }

    public long getSeed() {
        return seed;
    }

    public PESDKFileTextDesignSpriteOptions setSeed(long seed) {
        this.seed = seed;
        return this;
    }

    public PESDKFileSuperColor getColor() {
        return color;
    }

    public PESDKFileTextDesignSpriteOptions setColor(PESDKFileSuperColor color) {
        this.color = color;
        return this;
    }

    public Double getPadding() {
        return padding;
    }

    public PESDKFileTextDesignSpriteOptions setPadding(double padding) {
        this.padding = padding;
        return this;
    }

    public boolean getInverted() {
        return inverted;
    }

    public PESDKFileTextDesignSpriteOptions setInverted(boolean inverted) {
        this.inverted = inverted;
        return this;
    }

    public PESDKFileVector getPosition() {
        return position;
    }

    public PESDKFileTextDesignSpriteOptions setPosition(PESDKFileVector position) {
        this.position = position;
        return this;
    }

    public double getRotation() {
        return rotation;
    }

    public PESDKFileTextDesignSpriteOptions setRotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public double getWidth() {
        return width;
    }

    public PESDKFileTextDesignSpriteOptions setWidth(double width) {
        this.width = width;
        return this;
    }

    public Boolean getFlipHorizontally() {
        return flipHorizontally;
    }

    public PESDKFileTextDesignSpriteOptions setFlipHorizontally(Boolean flipHorizontally) {
        this.flipHorizontally = flipHorizontally;
        return this;
    }

    public Boolean getFlipVertically() {
        return flipVertically;
    }

    public PESDKFileTextDesignSpriteOptions setFlipVertically(Boolean flipVertically) {
        this.flipVertically = flipVertically;
        return this;
    }
}
