// Stand-in for the IMG.LY SDK's PESDKFileFilterOperation (outside code): the filter operation.
package ly.img.android.serializer._3._0._0;

public class PESDKFileFilterOperation extends PESDKFileOperation {
    private PESDKFileFilterOptions options;

    public PESDKFileFilterOptions getOptions() {
        return options;
    }

    public PESDKFileFilterOperation setOptions(PESDKFileFilterOptions options) {
        this.options = options;
        return this;
    }
}
