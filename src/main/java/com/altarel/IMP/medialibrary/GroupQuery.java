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

    public int getType() {
        return type;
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
