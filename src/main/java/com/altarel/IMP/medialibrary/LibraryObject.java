package com.altarel.IMP.medialibrary;

/**
 * Anything the media library holds (items, groups, events); the groupers take lists of them.
 */
public interface LibraryObject {
}
