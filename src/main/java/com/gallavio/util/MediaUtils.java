package com.gallavio.util;

/**
 * Base of the platform's media helpers (MediaSourceHandler).
 */
public abstract class MediaUtils implements MediaSourceHandler {
}
