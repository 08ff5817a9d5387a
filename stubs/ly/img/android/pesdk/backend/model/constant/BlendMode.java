// Stand-in for the IMG.LY SDK's BlendMode (outside code): how an overlay is mixed into the image.
package ly.img.android.pesdk.backend.model.constant;

public enum BlendMode {
    NORMAL,
    MULTIPLY,
    SCREEN,
    OVERLAY,
    DARKEN,
    LIGHTEN,
    HARD_LIGHT,
    SOFT_LIGHT,
    COLOR_BURN,
    LINEAR_BURN,
    LIGHTEN_COLOR,
    DARKEN_COLOR;

    /**
     * @return the identifier of the blend mode (its name in lower case, as the blend mode assets use)
     */
    public String getId() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
