package com.gallavio.client.source.filters;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;

import app.sync.refresh.RefreshablePlugin;
import messages.MessageLookup;

/**
 * Base class to implement filtering on a view
 * 
 */
public abstract class ViewFilter<FilterType> {

    /**
     * A unique ID for a filter type, as returned by getType()
     */
    public static enum ID {
        NONE,
        LABEL,
        FOLDER,
        FOLDER_TREE,
        SERVICE,
        SHARED,
        FILE_EXTENSION,
        FAVORITE,
        MEDIA_TYPE,
        ARTISTS,
        LOCAL_ONLY,
        DATE_RANGE,
        ALREADY_UPLOADED;
    }

    protected FilterType filterValue;

    protected FullSourceViewController navigator;
    protected Controller controller;
    protected RefreshablePlugin filterFactory;
    protected Customization customization;

    /**
     * Lock handed out through getLock() so callers can synchronize on it; nothing in this class
     * acquires it itself.
     */
    protected Object lock = new Object();
    private boolean active;

    public ViewFilter(FilterType filterValue)
    {
        this.filterValue = filterValue;
    }

    public FilterType getFilterValue() {
        return filterValue;
    }

    /**
     * Tells what type of filter this is
     * @return the ViewFilter.ID of this filter, one of the supported ones
     */
    public ID getType() {
        // The base filter reports NONE. Subclasses return their own ID, and that value also drives
        // equals() and getItemCount().
        return ID.NONE;
    }

    /**
     * The number of items that satisfy this filter
     * @return the item count
     */
    public int getItemCount() {
        // Asks getCountFor with this filter's own type. With the base getType() and getCountFor
        // the result is 0.
        return getCountFor(getType());
    }

    /**
     * Implementation of equality between filters. Instead of using the default
     * equals provided by Object, this method compares filters by type.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ViewFilter)) {
            return false;
        }

        if (this == obj) return true;
        // Equality depends only on getType(), not on filterValue. For example, two LABEL filters
        // holding different labels compare equal.
        if(getType() == ((ViewFilter)obj).getType()) return true;
        return false;
    }

    @Override
    public int hashCode() {
        ID type = getType();
        return type == null ? 0 : type.hashCode();
    }

    public Object getLock()
    {
        return lock;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The with* setters return this so they can be chained after construction; none of them checks
     * for null.
     */
    public ViewFilter withNavigator(FullSourceViewController value) {
        this.navigator = value;
        return this;
    }

    public ViewFilter withCustomization(Customization value)
    {
        this.customization = value;
        return this;
    }

    public ViewFilter withController(Controller value)
    {
        this.controller = value;
        return this;
    }


    public ViewFilter withFilterFactory(RefreshablePlugin value)
    {
        this.filterFactory = value;
        return this;
    }

    /**
     * Replacing the value leaves the type unchanged, so equals() still gives the same result for
     * this filter.
     */
    public void setFilterValue(FilterType filterValue) {
        this.filterValue = filterValue;
    }

    /*
        Subclasses can override the following methods to provide an
        implementation
    */

    /**
     * A short description of the filter
     */
    public String getDisplayLabel(MessageLookup messages) {
        return "";
    }

    /**
     * A more detailed description of the filter
     */
    public String getDescription(MessageLookup messages) {
        return "";
    }

    /**
     * The tooltip for the filter aspect.
     */

    public String getTooltip(MessageLookup messages) {
        return "";
    }

    /**
     * Obtains the number of items for a certain filter type. If the
     * filtered view does not have an equivalent filter, it should return 0.
     */
    protected int getCountFor(ID filterType) {
        return 0;
    }

}
