// Stand-in for the IMG.LY SDK's PESDKFileAssets (outside code): the custom sticker assets of the file.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileAssets {
    private List<PESDKFileStickerAsset> stickerAssets;

    public List<PESDKFileStickerAsset> getStickerAssets() {
        return stickerAssets;
    }

    public PESDKFileAssets setStickerAssets(List<PESDKFileStickerAsset> stickerAssets) {
        this.stickerAssets = stickerAssets;
        return this;
    }
}
