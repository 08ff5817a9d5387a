/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package com.gallavio.media.model;

public final class MediaModelUtils {

}
