package app.media4;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Sorts entities by date; entities with matching dates are ordered
 * by persistentIds.
 */
public class MediaSortUtils {
    /**
     * Returns the release date of a group or item, null if none.
     * @param <T> a group or item subclass
     * @param o a group or item
     * @return release date including the time or null
     */
    public static <T extends MediaEntity> Date releaseDateOf(T o) {
        // Types other than MediaItemGroup and MediaItem give null.
        Date date = null;
        if (o != null) {
            if (o instanceof MediaItemGroup) {
                MediaItemGroup group = (MediaItemGroup) o;
                date = group.getReleaseDate();
            }
            else if (o instanceof MediaItem) {
                MediaItem item = (MediaItem) o;
                date = item.getReleaseDate();
            }
        }
        return date;
    }

    /**
     * Returns the persistentID of a group or item, null if none.
     * @param <T> a group or item subclass
     * @param o a group or item
     * @return global persistent id or null
     */
    public static <T extends MediaEntity> String persistentId(T o) {
        if (o != null && o instanceof MediaEntity) {
            return ((MediaEntity) o).getGlobalPersistentID();
        }
        return null;
    }

    /**
     * Sorts a group of mixed groups and items in descending order by
     * release date then persistent id. Entries with no release date
     * come first.
     * @param <T> comparable group or item subclass
     * @param orig original list
     */
    public static <T extends MediaEntity> void sortByReleaseDate(List<T> orig) {
        if (orig != null) {
            Collections.sort(orig, new Comparator<T>() {
                @Override
                public int compare(T o1, T o2) {
                    Date d1 = releaseDateOf(o1);
                    Date d2 = releaseDateOf(o2);
                    // Reference equality is true when both dates are null. Equal dates then fall
                    // back to persistent ids in descending order. An entry without an id is placed
                    // first.
                    if (d1 == d2) {
                        String p1 = persistentId(o1);
                        String p2 = persistentId(o2);
                        if (p1 != null && p2 != null) {
                            return p2.compareTo(p1);
                        }
                        else return (p1 == p2) ? 0 : (p1 != null) ? 1 : -1;
                    }
                    else if (d1 != null && d2 != null) {
                        // Reversed comparison, so a later date sorts before an earlier one.
                        int dated = d2.compareTo(d1);
                        if (dated == 0) {
                            String p1 = persistentId(o1);
                            String p2 = persistentId(o2);
                            if (p1 != null && p2 != null) {
                                return p2.compareTo(p1);
                            }
                            else return (p1 != null) ? 1 : -1;
                        }
                        return dated;
                    }
                    else if (d1 == null) {
                        return -1;
                    }

                    return 1;
                }
            });
        }
    }
}
