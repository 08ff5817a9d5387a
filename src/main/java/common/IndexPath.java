package common;

/**
 * A place in a sectioned list: a section and a row in it (-1: the section itself).
 */
public class IndexPath {

    public final int section;
    public final int row;

    public IndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }
}
