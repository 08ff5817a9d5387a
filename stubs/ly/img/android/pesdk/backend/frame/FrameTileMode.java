// Stand-in for the IMG.LY SDK's FrameTileMode (outside code): how a frame part fills its side.
package ly.img.android.pesdk.backend.frame;

public enum FrameTileMode {
    Stretch,
    Repeat
}
