// Stand-in for the IMG.LY SDK's PESDKFileFrameSpriteOptions (outside code): the frame layer: frame identifier, size and alpha.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileFrameSpriteOptions {
    private String identifier;
    private Double size;
    private Double alpha;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileFrameSpriteOptions setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public Double getSize() {
        return size;
    }

    public PESDKFileFrameSpriteOptions setSize(double size) {
        this.size = size;
        return this;
    }

    public Double getAlpha() {
        return alpha;
    }

    public PESDKFileFrameSpriteOptions setAlpha(double alpha) {
        this.alpha = alpha;
        return this;
    }
}
