// Stand-in for the IMG.LY SDK's PESDKFileImage (outside code): the edited image's size, mime type and optional embedded data (base64).
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileImage {
    private Integer width;
    private Integer height;
    private String type;
    private String data;

    public Integer getWidth() {
        return width;
    }

    public PESDKFileImage setWidth(Integer width) {
        this.width = width;
        return this;
    }

    public Integer getHeight() {
        return height;
    }

    public PESDKFileImage setHeight(Integer height) {
        this.height = height;
        return this;
    }

    public String getType() {
        return type;
    }

    public PESDKFileImage setType(String type) {
        this.type = type;
        return this;
    }

    public String getData() {
        return data;
    }

    public PESDKFileImage setData(String data) {
        this.data = data;
        return this;
    }
}
