// Stand-in for the IMG.LY SDK's PESDKFileSuperColor (outside code): a colour of the file, given as RGBA.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileSuperColor {
    private PESDKFileColor rgba;

    public PESDKFileColor getRgba() {
        return rgba;
    }

    public PESDKFileSuperColor setRgba(PESDKFileColor rgba) {
        this.rgba = rgba;
        return this;
    }
}
