// Stand-in for the IMG.LY SDK's PESDKFileAssetData (outside code): embedded asset data: mime type and base64 data.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileAssetData {
    private String type;
    private String data;

    public String getType() {
        return type;
    }

    public PESDKFileAssetData setType(String type) {
        this.type = type;
        return this;
    }

    public String getData() {
        return data;
    }

    public PESDKFileAssetData setData(String data) {
        this.data = data;
        return this;
    }
}
