// Stand-in for the IMG.LY SDK's FrameLayoutMode (outside code): which sides of a patch frame run
// the full length.
package ly.img.android.pesdk.backend.frame;

public enum FrameLayoutMode {
    HorizontalInside,
    VerticalInside
}
