// Stand-in for the IMG.LY SDK's PESDKFileFocusOptions (outside code): the options of the focus operation, one of the linear, mirrored, radial or gaussian focus kinds (JSON "type").
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PESDKFileLinearFocus.class, name = "linear"),
        @JsonSubTypes.Type(value = PESDKFileMirroredFocus.class, name = "mirrored"),
        @JsonSubTypes.Type(value = PESDKFileRadialFocus.class, name = "radial"),
        @JsonSubTypes.Type(value = PESDKFileGaussianFocus.class, name = "gaussian")
})
public abstract class PESDKFileFocusOptions {
    public enum OneOf { LINEAR, MIRRORED, RADIAL, GAUSSIAN }

    public abstract OneOf oneOf();

    /**
     * @return these options as their concrete focus kind (see {@link #oneOf()})
     */
    @JsonIgnore
    public PESDKFileFocusOptions getValue() {
        return this;
    }

    public PESDKFileFocusOptions createFocusOptions() {
        return this;
    }
}
