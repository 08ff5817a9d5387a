package com.gallavio.util;

import java.io.IOException;

/**
 * A file or directory of the device's file system (Folder2 under its other name).
 */
public class Folder extends Folder2 {

    public Folder(String path) throws IOException {
        super(path);
    }
}
