package com.altarel.realtimes;

/**
 * The kinds of media a story is made of.
 */
public enum MediaType {
    PHOTO,
    VIDEO
}
