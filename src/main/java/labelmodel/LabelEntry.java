package labelmodel;

/**
 * A media folder (bucket) of the device that can be watched for new items: its id and name.
 * Two entries with the same id are the same folder.
 */
public class LabelEntry {

    private final int id;
    private final String name;

    public LabelEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LabelEntry && ((LabelEntry) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
