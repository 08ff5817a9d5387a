package com.gallavio.alvelin;

import java.io.File;

import io.reactivex.Completable;

/**
 * Imports a picture file into the gallery. date is the time the picture was taken, in
 * milliseconds, or null when unknown.
 */
public interface ImageImporter {

    void importFile(File file, Long date) throws Exception;

    default Completable importImageFile(File file, Long date) {
        return Completable.fromAction(() -> importFile(file, date));
    }

    /** Thrown when the picture is already in the gallery. */
    class LocalPictureAlreadyImported extends Exception {
    }
}
