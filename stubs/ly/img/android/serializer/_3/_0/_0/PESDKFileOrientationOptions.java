// Stand-in for the IMG.LY SDK's PESDKFileOrientationOptions (outside code): the orientation: rotation in degrees (90° steps) and flips.
package ly.img.android.serializer._3._0._0;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PESDKFileOrientationOptions {
    private int rotation;
    private boolean flipHorizontally;
    private boolean flipVertically;

    public int getRotation() {
        return rotation;
    }

    public PESDKFileOrientationOptions setRotation(int rotation) {
        this.rotation = rotation;
        return this;
    }

    public boolean getFlipHorizontally() {
        return flipHorizontally;
    }

    public PESDKFileOrientationOptions setFlipHorizontally(boolean flipHorizontally) {
        this.flipHorizontally = flipHorizontally;
        return this;
    }

    public boolean getFlipVertically() {
        return flipVertically;
    }

    public PESDKFileOrientationOptions setFlipVertically(boolean flipVertically) {
        this.flipVertically = flipVertically;
        return this;
    }
}
