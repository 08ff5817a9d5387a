package com.gallavio.client.controller;

import java.io.File;

/**
 * This interface defines a method to map files. It is used when creating the
 * list of files to be displayed in a file browser, where not all of them must
 * be displayed or the names need to be changed.
 */
public interface FileMapper {
    
    /**
     * Maps an input file. If the file must be displayed return a copy of the
     * file, with the display name changed if required. Otherwise return null.
     *
     * @param inputFile The original file
     * @return A copy of the file that must be displayed, or null
     */
    File map(File inputFile);
}
