// Stand-in for the IMG.LY SDK's PESDKFileAssetLibrary (outside code): the assets the file carries with it.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileAssetLibrary {
    private PESDKFileAssets assets;

    public PESDKFileAssets getAssets() {
        return assets;
    }

    public PESDKFileAssetLibrary setAssets(PESDKFileAssets assets) {
        this.assets = assets;
        return this;
    }
}
