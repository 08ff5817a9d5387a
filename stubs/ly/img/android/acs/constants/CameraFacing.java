// Stand-in for the IMG.LY SDK's CameraFacing (outside code): which camera is used.
package ly.img.android.acs.constants;

public enum CameraFacing {
    BACK,
    FRONT
}
