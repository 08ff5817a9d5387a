// Stand-in for the IMG.LY SDK's PESDKFileBrushOptions (outside code): the brush layer's paths.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileBrushOptions {
    private List<PESDKFilePath> paths;

    public List<PESDKFilePath> getPaths() {
        return paths;
    }

    public PESDKFileBrushOptions setPaths(List<PESDKFilePath> paths) {
        this.paths = paths;
        return this;
    }
}
