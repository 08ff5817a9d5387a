package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;

import common.IndexPath;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A structure that represents the result of executing a media content query.
 */
public final class MediaContentQueryResult {
    private List<MediaEntity> entities;
    private List<Section> sections;
    private int totalCount;

    /**
     * Instantiates a new Media content query result.
     */
    public MediaContentQueryResult() {
        // Yields an empty entity list, no sections and a total count of 0.
        this(null, null);
    }

    /**
     * Instantiates a new Media content query result.
     *
     * @param entities        A list of media entities that are the result of the query
     * @param sectionedResult An optional list of entity sections
     */
    public MediaContentQueryResult(List<MediaEntity> entities, List<Section> sectionedResult) {
        // A null list is replaced so that isEmpty and the unsectioned paths never see null; a
        // non-null list is stored as given.
        if (null == entities) {
            entities = new ArrayList<MediaEntity>();
        }

        this.entities = entities;
        this.sections = sectionedResult;

        // With sections, the total is the sum of the section counts, not entities.size(). For
        // example, sections of 3 and 4 give 7.
        if (null != sectionedResult) {
            int total = 0;
            for (Section s : sectionedResult) {
                total += s.getCount();
            }
            totalCount = total;
        } else {
            totalCount = entities.size();
        }
    }

    /**
     * Gets total count.
     *
     * @return the total count
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Gets section entities.
     *
     * @param section the section
     * @return the section entities
     */
    public List<MediaEntity> getSectionEntities(int section) {
        List<MediaEntity> sectionEntities;
        int count;

        if (null != sections) {
            // An out-of-range section index throws from List.get.
            count = sections.get(section).getCount();
            sectionEntities = new ArrayList<MediaEntity>(count);

            for (int i = 0; i < count; i++) {
                sectionEntities.add(getEntityAt(section, i));
            }
        } else if (0 == section) {
            // Unsectioned results expose only section 0, which returns a new list holding all
            // entities.
            sectionEntities = new ArrayList<MediaEntity>(entities);
        } else {
            throw new ArrayIndexOutOfBoundsException(section);
        }

        return sectionEntities;
    }

    /**
     * Gets entity at.
     *
     * @param section the section
     * @param index   the index
     * @return A MediaEntity subclass instance.
     */
    public MediaEntity getEntityAt(int section, int index) {
        if (null != sections) {
            // The index is relative to its section: a section starting at 10 with index 2 reads
            // entity 12. It is not checked against the section's count.
            index += sections.get(section).getStartIndex();
        } else if (0 != section) {
            throw new ArrayIndexOutOfBoundsException(section);
        }

        return entities.get(index);
    }

    /**
     * Returns an entity whose global persistent identifier is the same as that of a specified entity.
     *
     * @param otherEntity A MediaEntity subclass instance.
     * @return An entity in the result set that represents the same item/group as otherEntity, or null
     */
    public MediaEntity findEntity(MediaEntity otherEntity) {
        // Matches in this order: same instance, equal global ID, then equal persistent ID, tried
        // only when both global IDs are null. A null otherEntity throws NullPointerException.
        String globalPersistentID = otherEntity.getGlobalPersistentID();
        String persistentID = otherEntity.getPersistentID();
        for (MediaEntity entity : entities) {
            if (entity == otherEntity) {
                return entity;
            }

            String s = entity.getGlobalPersistentID();
            if ((null != s) && s.equals(globalPersistentID)) {
                return entity;
            }

            if ((null == s) && (null == globalPersistentID)) {
                s = entity.getPersistentID();
                if ((null != s) && s.equals(persistentID)) {
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Returns the index path of the section whose release dates are nearest to a given date. An unsectioned result always yields section 0.
     *
     * @param date the date
     * @return the index path, or null if none was found
     */
    public IndexPath findIndexNearDate(Date date) {
        if (null == date) {
            return null;
        }

        // Unsectioned results return section 0 for any non-null date.
        int sec = 0;
        if (null != sections) {
            int sectionCount = getSectionCount();
            sec = -1;
            Date previousDate = null;
            int previousSection = -1;
            search:
            for (int s = 0; s < sectionCount; s++) {
                int sectionSize = getSectionSize(s);

                for (int e = 0; e < sectionSize; e++) {
                    MediaEntity entry = getEntityAt(s, e);
                    Date stringDateForEntry = entry.getReleaseDate();

                    // Entities are walked in order, stopping at the first one dated on or before
                    // the target. For example, with target 100, a previous date of 130 and a
                    // current date of 90, 10 < 30 picks the current section.
                    if ((null != stringDateForEntry) && (stringDateForEntry.equals(date) || stringDateForEntry.before(date))) {
                        long previousDateInMillis = ((null != previousDate) ? previousDate.getTime() : 0);
                        long currentDateInMillis = stringDateForEntry.getTime();
                        long dateInMillis = date.getTime();

                        // here we find which date is closer to our selected date: currently selected =>currentDateInMillis  or previous one => previousDateInMillis
                        if ((null == previousDate) || (dateInMillis - currentDateInMillis) < (previousDateInMillis - dateInMillis)) {
                            sec = s;
                        } else {
                            sec = previousSection;
                        }
                        break search;
                    } else {
                        previousDate = stringDateForEntry;
                        previousSection = s;
                    }

                }
            }
        }

        // Only the section is set; the row is -1. If no entity is dated on or before the target,
        // sec stays -1 and null is returned.
        IndexPath indexPath = (-1 != sec ? new IndexPath(sec, -1) : null);
        return indexPath;
    }

    /**
     * Gets section, or null if the result isn't partitioned.
     *
     * @param section the section
     * @return the section
     */
    public Section getSection(int section) {
        Section s = null;

        if (null != sections) {
            s = sections.get(section);
        } else if (0 != section) {
            throw new ArrayIndexOutOfBoundsException(section);
        }

        return s;
    }

    /**
     * Gets section count.
     *
     * @return the section count
     */
    public int getSectionCount() {
        // An unsectioned result counts as one section.
        return (null != sections ? sections.size() : 1);
    }

    /**
     * Gets section size; an unpartitioned result has a single section holding all entities.
     *
     * @param section the section
     * @return the section size
     */
    public int getSectionSize(int section) {
        int entityCount;

        if (null != sections) {
            entityCount = sections.get(section).getCount();
        } else if (0 == section) {
            entityCount = entities.size();
        } else {
            throw new ArrayIndexOutOfBoundsException(section);
        }

        return entityCount;
    }

    /**
     * Returns whether the query result is empty or not.
     *
     * @return true if the query result contains no entities, false otherwise
     */
    public boolean isEmpty() {
        // Checks the entity list, not the summed section counts.
        return entities.isEmpty();
    }

    /**
     * Returns whether the query result is partitioned or not.
     *
     * @return true if the query result is partitioned, false otherwise
     */
    public boolean hasSections() {
        return (null != sections);
    }
}
