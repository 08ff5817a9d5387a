package app.sync.anchor;

import com.gallavio.util.StringUtils;

import sync.SyncAnchor;

/**
 * In charge of tracking / parsing the anchor string
 */
public class AnchorState implements SyncAnchor {

    /**
     * The anchor is two ids, written as "startId,endId".
     */
    private long startId;
    private long endId;

    /**
     * Parse by assigning the fields of the anchor
     * @param anchorString to parse
     */
    @Override
    public void parseAnchor(String anchorString) {
        if (anchorString == null) {
            throw new IllegalArgumentException("Anchor is null");
        }

        // "5,42" gives startId 5 and endId 42.
        String[] anchorString2Array = StringUtils.split(anchorString, ",");

        // Start id and end id only
        if (anchorString2Array.length != 2) {
            // Fields are left untouched when the anchor does not have exactly two parts.
            throw new IllegalArgumentException("Invalid anchor format");
        }

        // Long.parseLong throws NumberFormatException on a non-numeric part.
        startId = Long.parseLong(anchorString2Array[0]);
        endId = Long.parseLong(anchorString2Array[1]);
    }

    /**
     * Joins the start id and the end id with a comma
     * @return the anchor string
     */
    @Override
    public String toAnchorString() {
        // This is the inverse of parseAnchor: parsing the result gives the same two ids.
        return new StringBuffer()
                .append(startId)
                .append(",")
                .append(endId)
                .toString();
    }

    /**
     * Gets the end id
     * @return the end id
     */
    public long getEndId() {
        return endId;
    }

    /**
     * Sets the end id
     */
    public void setEndId(long endId) {
        this.endId = endId;
    }

    /**
     * Resets both ids of the anchor
     */
    @Override
    public void reset() {
        // After reset the anchor string is "0,0".
        this.startId = 0;
        this.endId = 0;
    }
}
