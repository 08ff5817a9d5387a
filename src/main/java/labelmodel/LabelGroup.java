package labelmodel;

import java.util.List;

/**
 * The folders (buckets) one media source offers to watch.
 */
public class LabelGroup {

    private final List<LabelEntry> labels;

    public LabelGroup(List<LabelEntry> labels) {
        this.labels = labels;
    }

    public List<LabelEntry> getLabels() {
        return labels;
    }
}
