/*
 * An empty interface with no members to implement.
 */
package com.gallavio.client.source;

public interface SourceMarker {

}
