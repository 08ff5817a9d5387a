/*
 * Adds seven track columns to the base upgrader's layout through its three hooks, placing them
 * after the 22 base columns and before the remote and folder columns.
 */
package app.mediametadata;

public class TrackMetadataUpgrader extends MediaMetadataUpgrader {

    protected static final String[] trackColumns = new String[] {
        "trackAlbum",
        "trackArtist",
        "trackDuration",
        "trackNumber",
        "trackGenre",
        "trackTitle",
        "trackCodec"
    };
    protected static final int[] trackColumnTypes = new int[] {
        2, // album
        2, // artist
        1, // duration
        2, // track
        2, // genre
        2, // title
        2, // codec
    };
    /**
     * One zero flag per track column. The names, types and flags arrays here must all keep seven
     * entries so the joined arrays stay aligned.
     */
    protected static final int[] trackFlags = new int[] { 0, 0, 0, 0, 0, 0, 0 };

    public TrackMetadataUpgrader(String sourceName) {
        super(sourceName);
    }

    /**
     * These hooks return static arrays, which are already initialized when the parent constructor
     * calls them.
     */
    @Override
    protected int[] getOptionalFlags() {
        return trackFlags;
    }

    @Override
    protected String[] getExtraColumns() {
        return trackColumns;
    }

    @Override
    protected int[] getExtraColumnTypes() {
        return trackColumnTypes;
    }
}
