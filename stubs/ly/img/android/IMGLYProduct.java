// Stand-in for the IMG.LY SDK's product enum (outside code): the editor product a settings list belongs to.
package ly.img.android;

public enum IMGLYProduct {
    UNKNOWN,
    PESDK,
    VESDK;

    /**
     * Features come with a licence of the SDK; no licence is held here, so no feature is granted.
     */
    public boolean hasFeature(Feature feature) {
        return false;
    }

    /**
     * The editor's picture carries the maker's brand unless a licence of the SDK lifts it; no
     * licence is held here.
     */
    public boolean hasBranding() {
        return true;
    }
}
