/*
 * Chooses up to maxItems media items spread over event groups. group() sorts items by release
 * date, takes the result and below-threshold lists from inherited helpers, groups the items by
 * event, then picks one item from each group of three or more in priority order. If that falls
 * short of maxItems, fillToLimit adds rounds of picks from qualified groups up to 66% of maxItems,
 * and fillFromRest tops up by score from all group items.
 */
package app.media4;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupedMediaSelector extends MediaItemSorter {

    /**
     * Caps the result size and sets both the 66% fill limit and the 33% per-group pick cap.
     */
    private int maxItems;

    // orders groups by descending priority
    static private Comparator<ElementalEventItemGroup> groupComparator = new Comparator<ElementalEventItemGroup>() {
        @Override
        public int compare(ElementalEventItemGroup group1, ElementalEventItemGroup group2) {
            return group2.getPriority() - group1.getPriority();
        }
    };

    public GroupedMediaSelector(int maxItems) {

        this.maxItems = maxItems;
    }

    @Override
    public MediaGrouper.MediaGroups group(List<MediaItem> mediaItems) {

        Collections.sort(mediaItems, releaseDateComparator);

        List<MediaItem> miscellaneousItems = createResultList(mediaItems);
        List<MediaItem> unsuitableItems = extractBelowThreshold(mediaItems);

        List<ElementalEventItemGroup> eventGroups = EventGrouper.groupByEvent(mediaItems);
        List<MediaItem> mediaItemGroupItems = pickLargeGroups(eventGroups);

        // Large groups alone already meet the cap, so no filling is needed.
        if (mediaItemGroupItems.size() >= maxItems) {
            return new MediaGrouper.MediaGroups(mediaItemGroupItems, unsuitableItems, miscellaneousItems);
        }

        fillToLimit(mediaItemGroupItems, eventGroups);
        fillFromRest(mediaItemGroupItems, eventGroups);

        return new MediaGrouper.MediaGroups(mediaItemGroupItems, unsuitableItems, miscellaneousItems);
    }

    void fillToLimit(List<MediaItem> selectedMediaItems, List<ElementalEventItemGroup> eventGroups) {

        // Truncates, so maxItems 10 gives a limit of 6.
        int limit = (int) (maxItems * 0.66);
        boolean changed = true;

        // Stops at the limit or after a round adds nothing, which happens once no group qualifies;
        // groups are re-sorted by priority at the start of each round.
        while (changed && selectedMediaItems.size() < limit) {
            Collections.sort(eventGroups, groupComparator);
            changed = false;
            for (int i = 0; i < eventGroups.size() && selectedMediaItems.size() < limit; i++) {
                if (isQualifiedGroup(eventGroups.get(i))) {
                    selectedMediaItems.add(eventGroups.get(i).pickItem());
                    changed = true;
                }
            }
        }
    }

    /**
     * A group qualifies when its priority is at least 3, its picked count is below 33% of its
     * size, and that count is at most (int)(maxItems*0.33); a 9-item group with maxItems 10 stops
     * qualifying at 3 picks.
     */
    boolean isQualifiedGroup(ElementalEventItemGroup eventItemGroup) {

        if (eventItemGroup.getPriority() < 3) {
            return false;
        }

        if (eventItemGroup.getPickedCount() >= eventItemGroup.getSize() * 0.33) {
            return false;
        }

        if ((int) (maxItems * 0.33) < eventItemGroup.getPickedCount()) {
            return false;
        }

        return true;
    }

    void fillFromRest(List<MediaItem> product, List<ElementalEventItemGroup> eventGroups) {

        List<MediaItem> items = new ArrayList<>();

        for (ElementalEventItemGroup eventGroup : eventGroups) {
            items.addAll(eventGroup.getItems());
        }

        Collections.sort(items, scoreComparator);
        for (int i = 0; i < items.size() && product.size() < maxItems; i++) {
            product.add(items.get(i));
        }
    }

    List<MediaItem> pickLargeGroups(List<ElementalEventItemGroup> eventGroups) {

        List<MediaItem> items = new ArrayList<>();

        Collections.sort(eventGroups, groupComparator);

        for (ElementalEventItemGroup group : eventGroups) {
            if (group.getSize() < 3 || items.size() >= maxItems) {
                continue;
            }

            items.add(group.pickItem());
        }

        return items;
    }
}
