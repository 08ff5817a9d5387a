package com.altarel.IMP.medialibrary;

/**
 * Told when the library has written the entities it was asked to save (ex is null on success).
 */
public interface ReleaseAction {

    void mediaLibraryDidSave(MediaLibrary library, Exception ex);
}
