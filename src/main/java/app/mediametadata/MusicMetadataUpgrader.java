/*
 * Sets up metadata for the "music" source by appending seven track columns to the parent's names
 * and types and by reporting the media type "audio". createLegacyHandler supplies a
 * TrackMetadataUpgrader on the same source name, whose tables carry the same track columns.
 * Because both tables have those columns, buildColumnMap can look each one up by name in the
 * legacy table and the new table and pair their indexes.
 */
package app.mediametadata;

import com.gallavio.client.storage.ExtendableTable;

import java.util.Map;

public class MusicMetadataUpgrader extends MediaMetadata {

    /**
     * Must keep the same order and length as trackColumnTypes, since both are joined onto the
     * parent's arrays by position.
     */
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

    public MusicMetadataUpgrader() {
        super("music");
    }

    /**
     * factory method to inject custom legacy Upgrader to implementations
     */
    @Override
    public MediaMetadataUpgrader createLegacyHandler() {
        // The returned upgrader opens its own tables in its constructor, so calling this has that
        // side effect.
        return new TrackMetadataUpgrader(sourceName);
    }

    @Override
    protected Map<Integer, Integer> buildColumnMap(ExtendableTable newTable, ExtendableTable legacyTable) {
        // Keys are legacy-table indexes and values are new-table indexes. Each put adds a track
        // column to the parent's map, replacing any entry that has the same legacy index.
        final Map<Integer, Integer> columnMap = super.buildColumnMap(newTable, legacyTable);
        columnMap.put(legacyTable.getColumnIndex("trackAlbum"), newTable.getColumnIndex("trackAlbum"));
        columnMap.put(legacyTable.getColumnIndex("trackArtist"), newTable.getColumnIndex("trackArtist"));
        columnMap.put(legacyTable.getColumnIndex("trackDuration"), newTable.getColumnIndex("trackDuration"));
        columnMap.put(legacyTable.getColumnIndex("trackNumber"), newTable.getColumnIndex("trackNumber"));
        columnMap.put(legacyTable.getColumnIndex("trackGenre"), newTable.getColumnIndex("trackGenre"));
        columnMap.put(legacyTable.getColumnIndex("trackTitle"), newTable.getColumnIndex("trackTitle"));
        columnMap.put(legacyTable.getColumnIndex("trackCodec"), newTable.getColumnIndex("trackCodec"));
        return columnMap;
    }

    @Override
    protected String[] getColumnNames() {
        return concatStrings(super.getColumnNames(), trackColumns);
    }

    @Override
    protected int[] getColumnTypes() {
        return concatIntArrays(super.getColumnTypes(), trackColumnTypes);
    }

    @Override
    protected String getMediaType() {
        return "audio";
    }
}
