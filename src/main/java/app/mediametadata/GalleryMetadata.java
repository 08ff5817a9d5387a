/*
 * Describes the gallery source's storage by reusing MediaMetadata and widening its column list.
 * The constructor opens gallery_metadata2 and gallery_excluded_metadata2, and the two overrides
 * below append eight extra columns, so both tables hold 47 columns in all.
 */
package app.mediametadata;

/**
 * Manages the storage of the metadata of the "gallery" source
 * (tables gallery_metadata2 and gallery_excluded_metadata2), which has extra columns.
 */
public class GalleryMetadata extends MediaMetadata {

    /**
     * Static so the array is ready when the superclass constructor calls getColumnNames, before
     * any instance field of this class is set.
     */
    protected static final String[] extraColumnNames = {
            "exif_width",
            "exif_height",
            "exif_device_model",
            "exif_device_maker",
            "exif_orientation",
            "duration",
            "tags",
            "thumbnail_aspect_ratio"
    };

    protected static final int[] extraColumnTypes = {
            1,
            1,
            0,
            0,
            0,
            1,
            0,
            1
    };

    public GalleryMetadata() {
        super("gallery");
    }

    @Override
    protected String[] getColumnNames() {
        // The extras land right after the 31 base columns and before origin; getColumnTypes must
        // append its types in the same order.
        return concatStrings(super.getColumnNames(), extraColumnNames);
    }

    @Override
    protected int[] getColumnTypes() {
        return concatIntArrays(super.getColumnTypes(), extraColumnTypes);
    }

}
