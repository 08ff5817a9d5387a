/*
 * Holds a mutable set of selected media entities, backed by a HashSet. Equal entities collapse
 * into one, and iteration order is unspecified. The constructors seed the set from a single
 * entity, a collection, a list of items or another selection, and each skips a null argument.
 * Callers then query it, for example to find the video stories among the selected entities.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Selection holds a set of selected media entities.
 */
public final class Selection implements Cloneable
{
    /**
     * A HashSet, so duplicates by equals/hashCode are stored once and iteration order does not
     * follow insertion order.
     */
    private Set<MediaEntity> entities;

    public Selection()
    {
        entities = new HashSet<MediaEntity>();
    }

    /**
     * Clears this selection
     */
    public void clear()
    {
        entities.clear();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Selection selection = (Selection) super.clone();
        // super.clone copies only the field reference, so the clone gets its own set here;
        // otherwise changes to either selection would show in both.
        selection.entities = new HashSet<MediaEntity>(entities);
        return selection;
    }

    /**
     * Adds the specified element to the selection
     */
    public void add(MediaEntity entity)
    {
        this.entities.add(entity);
    }

    /**
     * Returns the backing set itself rather than a copy, so changes a caller makes to it change
     * this selection.
     */
    public Set<MediaEntity> getEntities()
    {
        return entities;
    }

    public boolean contains(MediaEntity entity) {
        if(entity == null) {
            return false;
        }
        return entities.contains(entity);
    }

    /**
     * Returns the first element in the selection.
     */
    public MediaEntity first()
    {
        // Since the set is a HashSet, the element returned is whichever one iteration yields
        // first, not the first one added; an empty selection returns null.
        Iterator<MediaEntity> iterator = entities.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    public void remove(MediaEntity entity)
    {
        if(entity != null) {
            entities.remove(entity);
        }
    }

    public List<RealTimesGroup> getVideoStories()
    {
        List<RealTimesGroup> result = new ArrayList<RealTimesGroup>();
        for(MediaEntity entity : entities) {
            // The cast assumes every entity reporting isVideoStory is a RealTimesGroup; any other
            // type would throw ClassCastException.
            if(entity.isVideoStory()) {
                result.add((RealTimesGroup)entity);
            }
        }
        return result;
    }

    /**
     * Returns true if no elements are selected
     */
    public boolean isEmpty()
    {
        return entities.isEmpty();
    }

    /**
     * Returns the number of elements in the selection.
     */
    public int size()
    {
        return entities.size();
    }

    @Override
    public String toString()
    {
        return entities.toString();
    }

    public Selection(MediaEntity entity)
    {
        this();
        if (entity != null)
            add(entity);
    }

    public Selection(Collection<MediaEntity> entities) {
        this();
        if(entities != null) {
            for(MediaEntity entity : entities) {
                add(entity);
            }
        }
    }

    /**
     * A separate overload is needed because Java generics are invariant: a List<MediaItem> cannot
     * be passed where a Collection<MediaEntity> is expected.
     */
    public Selection(List<MediaItem> entities) {
        this();
        if(entities != null) {
            for(MediaEntity entity : entities) {
                add(entity);
            }
        }
    }

    public Selection(Selection selection)
    {
        // Goes through the collection constructor, so the new selection gets its own set filled
        // with the same elements.
        this(selection.getEntities());
    }
}
