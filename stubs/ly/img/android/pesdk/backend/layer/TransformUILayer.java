// Stand-in for the IMG.LY SDK's TransformUILayer (outside code, the crop tool's canvas layer): only
// the line thickness of the editor's handles, in dp, that other UI elements share.
package ly.img.android.pesdk.backend.layer;

public final class TransformUILayer {
    private TransformUILayer() {
    }

    public static float lineThickness = 2F;
}
