package sync;

/**
 * The point a source's sync has reached, kept as a string between syncs.
 */
public interface SyncAnchor {

    void parseAnchor(String anchorString);

    String toAnchorString();

    void reset();
}
