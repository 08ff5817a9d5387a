// Stand-in for the IMG.LY SDK's PESDKFileAdjustmentsOperation (outside code): the colour adjustments operation.
package ly.img.android.serializer._3._0._0;

public class PESDKFileAdjustmentsOperation extends PESDKFileOperation {
    private PESDKFileAdjustmentsOptions options;

    public PESDKFileAdjustmentsOptions getOptions() {
        return options;
    }

    public PESDKFileAdjustmentsOperation setOptions(PESDKFileAdjustmentsOptions options) {
        this.options = options;
        return this;
    }
}
