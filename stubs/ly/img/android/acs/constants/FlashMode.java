// Stand-in for the IMG.LY SDK's camera FlashMode (outside code).
package ly.img.android.acs.constants;

public enum FlashMode {
    OFF,
    ON,
    AUTO
}
