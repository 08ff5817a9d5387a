package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * A query of the media library: the entities that match all its keys.
 */
public class GroupQuery {

    private final int type;
    private final List<EntityKey> filters = new ArrayList<>();
    private MediaSortOrder sortOrder;
    private int offset;
    private int count = -1;

    public GroupQuery(int type) {
        this.type = type;
    }

    public static GroupQuery forPersistentId(String persistentId, String deviceId) {
        GroupQuery query = new GroupQuery(0);
        query.addKey(new EntityKey(persistentId, MediaEntity.PROPERTY_PERSISTENT_ID, EntityKey.EQUALS));
        query.addKey(new EntityKey(deviceId, MediaEntity.PROPERTY_DEVICE_ID, EntityKey.EQUALS));
        return query;
    }

    /** The groups with the title, released on the date. */
    public static GroupQuery forTitleAndDate(String title, java.util.Date releaseDate) {
        GroupQuery query = new GroupQuery(1);
        query.addKey(new EntityKey(title, MediaEntity.PROPERTY_TITLE, EntityKey.EQUALS));
        query.addKey(new EntityKey(releaseDate, MediaEntity.PROPERTY_RELEASE_DATE, EntityKey.EQUALS));
        return query;
    }

    public int getType() {
        return type;
    }

    /** What the query reads: 0 media items, 1 groups, 2 participants. */
    public int getQueryType() {
        return type;
    }

    public List<EntityKey> getEntityKeys() {
        return filters;
    }

    /**
     * The most rows the database is asked for (the range's end; 0 for all). Limit type 0 is the
     * query's own table; the others, rows of related tables, are not limited.
     */
    public int getLimit(int limitType) {
        return limitType == 0 && count >= 0 ? offset + count : 0;
    }

    /** The query's order when the rows are of its own type, else none. */
    public List<MediaSortOrder> getSortOrders(int queryType) {
        return queryType == type && sortOrder != null ? java.util.Collections.singletonList(sortOrder) : null;
    }

    /** Entities the query answers besides the matching rows: none are given. */
    public boolean includesEntities() {
        return false;
    }

    public List<ExistingGroup> getEntities() {
        return null;
    }

    public void addKey(EntityKey key) {
        filters.add(key);
    }

    public void addFilter(EntityKey key) {
        addKey(key);
    }

    /** Only the count matching entities from offset on (in sort order) are answered. */
    public void setRange(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    public void setSortOrder(MediaSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** The matching entities sorted and cut to the range. */
    <T extends MediaEntity> List<T> select(List<T> matching) {
        if (sortOrder != null) {
            java.util.Collections.sort(matching, sortOrder);
        }
        int from = Math.min(offset, matching.size());
        int to = count < 0 ? matching.size() : Math.min(matching.size(), from + count);
        return new ArrayList<>(matching.subList(from, to));
    }

    public boolean matches(MediaEntity entity) {
        for (EntityKey key : filters) {
            if (!key.matches(entity)) {
                return false;
            }
        }
        return true;
    }
}
