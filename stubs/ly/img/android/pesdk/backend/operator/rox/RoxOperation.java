// Stand-in for the IMG.LY SDK's RoxOperation (outside code, part of its OpenGL renderer): one step
// of the render chain. The renderer is not rebuilt.
package ly.img.android.pesdk.backend.operator.rox;

public abstract class RoxOperation {
}
