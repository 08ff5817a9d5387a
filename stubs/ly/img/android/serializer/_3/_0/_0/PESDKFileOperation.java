// Stand-in for the IMG.LY SDK's PESDKFileOperation (outside code): one edit step of the file; its JSON "type" names the kind (transform, orientation, filter, adjustments, focus, sprite, trim).
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PESDKFileTransformOperation.class, name = "transform"),
        @JsonSubTypes.Type(value = PESDKFileOrientationOperation.class, name = "orientation"),
        @JsonSubTypes.Type(value = PESDKFileFilterOperation.class, name = "filter"),
        @JsonSubTypes.Type(value = PESDKFileAdjustmentsOperation.class, name = "adjustments"),
        @JsonSubTypes.Type(value = PESDKFileFocusOperation.class, name = "focus"),
        @JsonSubTypes.Type(value = PESDKFileSpriteOperation.class, name = "sprite"),
        @JsonSubTypes.Type(value = PESDKFileTrimOperation.class, name = "trim")
})
public abstract class PESDKFileOperation {
    public PESDKFileOperation createOperation() {
        return this;
    }
}
