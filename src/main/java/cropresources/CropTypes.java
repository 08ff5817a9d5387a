package cropresources;

/**
 * View types of the crop tool's aspect list.
 */
public final class CropTypes {
    private CropTypes() {
    }

    public static final int TOGGLE_ASPECT_ITEM = 4;
}
