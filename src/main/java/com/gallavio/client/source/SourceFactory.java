/*
 * Creates the AbstractSource for a given numeric source id.
 */
package com.gallavio.client.source;

public interface SourceFactory {
    AbstractSource createSource(int sourceId);
}
