// Stand-in for the IMG.LY SDK's PESDKFileSprite (outside code): one layer of the sprite operation; its JSON "type" names the kind.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PESDKFileBrushSprite.class, name = "brush"),
        @JsonSubTypes.Type(value = PESDKFileFrameSprite.class, name = "frame"),
        @JsonSubTypes.Type(value = PESDKFileOverlaySprite.class, name = "overlay"),
        @JsonSubTypes.Type(value = PESDKFileStickerSprite.class, name = "sticker"),
        @JsonSubTypes.Type(value = PESDKFileTextSprite.class, name = "text"),
        @JsonSubTypes.Type(value = PESDKFileTextDesignSprite.class, name = "textdesign")
})
public abstract class PESDKFileSprite {
    public enum OneOf { BRUSH, FRAME, OVERLAY, STICKER, TEXT, TEXT_DESIGN }

    public abstract OneOf oneOf();

    /**
     * @return this sprite as its concrete kind (see {@link #oneOf()})
     */
    @JsonIgnore
    public PESDKFileSprite getValue() {
        return this;
    }

    public PESDKFileSprite createSprite() {
        return this;
    }
}
