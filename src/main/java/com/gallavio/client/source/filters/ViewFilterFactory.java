package com.gallavio.client.source.filters;

/**
 * A factory to create different types of filters
 *
 */
public interface ViewFilterFactory {

    /**
     * Create an instance of a certain filter type, given a value
     */
    public ViewFilter createFilter(ViewFilter.ID type, Object value);

}
