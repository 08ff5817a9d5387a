// Stand-in for the IMG.LY SDK's PESDKFileTrimOperation (outside code): the video trim operation.
package ly.img.android.serializer._3._0._0;

public class PESDKFileTrimOperation extends PESDKFileOperation {
    private PESDKFileTrimOptions options;

    public PESDKFileTrimOptions getOptions() {
        return options;
    }

    public PESDKFileTrimOperation setOptions(PESDKFileTrimOptions options) {
        this.options = options;
        return this;
    }
}
