// Stand-in for the IMG.LY SDK's feature enum (outside code): the licensable tools of the editor.
package ly.img.android;

public enum Feature {
    ADJUSTMENTS,
    ALLOW_CUSTOM_ASSET,
    BRUSH,
    FILTER,
    FOCUS,
    FRAME,
    OVERLAY,
    STICKER,
    TEXT,
    TEXT_DESIGN,
    TRANSFORM,
    TRIM;

    /**
     * A feature is available with a licence of the SDK that holds it; no licence is held here.
     */
    public boolean isAvailable() {
        return IMGLYProduct.PESDK.hasFeature(this) || IMGLYProduct.VESDK.hasFeature(this);
    }
}
