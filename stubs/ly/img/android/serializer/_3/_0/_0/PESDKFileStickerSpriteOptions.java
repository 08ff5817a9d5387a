// Stand-in for the IMG.LY SDK's PESDKFileStickerSpriteOptions (outside code): an image sticker layer: identifier, position, rotation (radians), dimensions, flips, alpha, tint and adjustments.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileStickerSpriteOptions {
    private String identifier;
    private PESDKFileVector position;
    private double rotation;
    private PESDKFileDimensions dimensions;
    private Boolean flipHorizontally;
    private Boolean flipVertically;
    private Double alpha;
    private PESDKFileSuperColor tintColor;
    private String tintMode;
    private PESDKFileAdjustments adjustments;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileStickerSpriteOptions setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public PESDKFileVector getPosition() {
        return position;
    }

    public PESDKFileStickerSpriteOptions setPosition(PESDKFileVector position) {
        this.position = position;
        return this;
    }

    public double getRotation() {
        return rotation;
    }

    public PESDKFileStickerSpriteOptions setRotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public PESDKFileDimensions getDimensions() {
        return dimensions;
    }

    public PESDKFileStickerSpriteOptions setDimensions(PESDKFileDimensions dimensions) {
        this.dimensions = dimensions;
        return this;
    }

    public Boolean getFlipHorizontally() {
        return flipHorizontally;
    }

    public PESDKFileStickerSpriteOptions setFlipHorizontally(Boolean flipHorizontally) {
        this.flipHorizontally = flipHorizontally;
        return this;
    }

    public Boolean getFlipVertically() {
        return flipVertically;
    }

    public PESDKFileStickerSpriteOptions setFlipVertically(Boolean flipVertically) {
        this.flipVertically = flipVertically;
        return this;
    }

    public Double getAlpha() {
        return alpha;
    }

    public PESDKFileStickerSpriteOptions setAlpha(double alpha) {
        this.alpha = alpha;
        return this;
    }

    public PESDKFileSuperColor getTintColor() {
        return tintColor;
    }

    public PESDKFileStickerSpriteOptions setTintColor(PESDKFileSuperColor tintColor) {
        this.tintColor = tintColor;
        return this;
    }

    public String getTintMode() {
        return tintMode;
    }

    public PESDKFileStickerSpriteOptions setTintMode(String tintMode) {
        this.tintMode = tintMode;
        return this;
    }

    public PESDKFileAdjustments getAdjustments() {
        return adjustments;
    }

    public PESDKFileStickerSpriteOptions setAdjustments(PESDKFileAdjustments adjustments) {
        this.adjustments = adjustments;
        return this;
    }
}
