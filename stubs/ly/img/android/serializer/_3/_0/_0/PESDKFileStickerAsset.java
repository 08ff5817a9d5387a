// Stand-in for the IMG.LY SDK's PESDKFileStickerAsset (outside code): a custom sticker carried in the file: its identifier and raster image.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileStickerAsset {
    private String identifier;
    private PESDKFileAssetData raster;

    public String getIdentifier() {
        return identifier;
    }

    public PESDKFileStickerAsset setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public PESDKFileAssetData getRaster() {
        return raster;
    }

    public PESDKFileStickerAsset setRaster(PESDKFileAssetData raster) {
        this.raster = raster;
        return this;
    }
}
