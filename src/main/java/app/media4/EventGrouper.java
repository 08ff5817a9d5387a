/*
 * Splits a list of media items into event groups, walking the items in their given order and
 * keeping one open group at a time. Each item joins the open group only when
 * LocationGrouper.belongsToGroup accepts it and LocationNamer.isSameDay matches its date with that
 * of the group's last item. Otherwise the open group is closed and a new one starts. Only
 * neighbouring items end up together: if A and B match but C does not, the result is [A, B], [C],
 * and a later item matching A still starts its own group.
 */
package app.media4;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventGrouper {
    public static List<ElementalEventItemGroup> groupByEvent(List<MediaItem> list) {
        List<ElementalEventItemGroup> arrayList = new ArrayList();
        if (list == null || list.size() == 0) {
            return arrayList;
        }
        ElementalEventItemGroup elementalEventItemGroup = null;
        for (int i = 0; i < list.size(); i++) {
            MediaItem mediaItem = (MediaItem) list.get(i);
            // A fresh one-element array for each item, so a flag set by belongsToGroup for one
            // item never carries over to the next; it serves as an out-parameter.
            boolean[] zArr = new boolean[]{false};
            if (elementalEventItemGroup == null) {
                elementalEventItemGroup = new ElementalEventItemGroup(mediaItem);
            } else if (canJoinGroup(elementalEventItemGroup, list, i, zArr)) {
                elementalEventItemGroup.addMediaItem(mediaItem);
                // When belongsToGroup leaves the flag false, the item is also passed to
                // addItemToLocation; when it sets the flag, the item joins the group only.
                if (!zArr[0]) {
                    elementalEventItemGroup.addItemToLocation(mediaItem);
                }
            } else {
                arrayList.add(elementalEventItemGroup);
                elementalEventItemGroup = new ElementalEventItemGroup(mediaItem);
            }
        }
        // The group still open after the loop is added here; it cannot be null, since the list had
        // at least one item.
        arrayList.add(elementalEventItemGroup);
        return arrayList;
    }

    private static boolean canJoinGroup(ElementalEventItemGroup elementalEventItemGroup, List<MediaItem> list, int i, boolean[] zArr) {
        if (elementalEventItemGroup == null) {
            return false;
        }
        MediaItem mediaItem = (MediaItem) list.get(i);
        Date effectiveDate;
        if (elementalEventItemGroup.getLastItem() != null) {
            effectiveDate = elementalEventItemGroup.getLastItem().getEffectiveDate();
        } else {
            effectiveDate = null;
        }
        // Both checks run before the test, so belongsToGroup always gets the chance to set the
        // flag, even when the dates differ.
        boolean canExtendGroup = LocationGrouper.belongsToGroup(elementalEventItemGroup, list, i, zArr);
        boolean isSameDay = LocationNamer.isSameDay(mediaItem.getEffectiveDate(), effectiveDate);
        if (canExtendGroup && isSameDay) {
            return true;
        }
        return false;
    }
}
