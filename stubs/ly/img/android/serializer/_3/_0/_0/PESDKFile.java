// Stand-in for the IMG.LY SDK's PESDKFile (outside code): the root of a .pesdk JSON file (version, image, meta, operations, asset library).
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFile {
    private String version;
    private PESDKFileImage image;
    private PESDKFileMeta meta;
    private List<PESDKFileOperation> operations;
    private PESDKFileAssetLibrary assetLibrary;

    public String getVersion() {
        return version;
    }

    public PESDKFile setVersion(String version) {
        this.version = version;
        return this;
    }

    public PESDKFileImage getImage() {
        return image;
    }

    public PESDKFile setImage(PESDKFileImage image) {
        this.image = image;
        return this;
    }

    public PESDKFileMeta getMeta() {
        return meta;
    }

    public PESDKFile setMeta(PESDKFileMeta meta) {
        this.meta = meta;
        return this;
    }

    public List<PESDKFileOperation> getOperations() {
        return operations;
    }

    public PESDKFile setOperations(List<PESDKFileOperation> operations) {
        this.operations = operations;
        return this;
    }

    /**
     * @return the first operation of the given type, or null if the file has none
     */
    public <T extends PESDKFileOperation> T getOperation(Class<T> type) {
        if (operations != null) {
            for (PESDKFileOperation operation : operations) {
                if (type.isInstance(operation)) {
                    return type.cast(operation);
                }
            }
        }
        return null;
    }

    public PESDKFileAssetLibrary getAssetLibrary() {
        return assetLibrary;
    }

    public PESDKFile setAssetLibrary(PESDKFileAssetLibrary assetLibrary) {
        this.assetLibrary = assetLibrary;
        return this;
    }
}
