package com.gallavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or directory of the device's file system, by path.
 */
public class Folder2 extends File {

    public Folder2(String path) {
        super(path);
    }

    /** The separator of path names, e.g. '/'. */
    public static char getSeparator() {
        return File.separatorChar;
    }

    public static char separator() {
        return getSeparator();
    }

    /**
     * Creates what the path names, with its parent directories: a file when the name has an
     * extension, else a directory.
     */
    public void create() throws IOException {
        if (getName().indexOf('.') > 0) {
            File parent = getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            createNewFile();
        } else {
            mkdirs();
        }
    }

    /** The names of the directory's entries; hidden ones (a leading '.') only when asked. */
    public Enumeration<String> list(boolean includeHidden) {
        Vector<String> names = new Vector<>();
        String[] all = list();
        if (all != null) {
            for (String name : all) {
                if (includeHidden || !name.startsWith(".")) {
                    names.add(name);
                }
            }
        }
        return names.elements();
    }

    /** Creates the directory with its parents; an IOException tells that it could not be made. */
    public void makeDirs() throws IOException {
        if (!mkdirs() && !isDirectory()) {
            throw new IOException("Cannot create directory " + getPath());
        }
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(this);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(this);
    }

    public OutputStream openOutputStream(boolean append) throws IOException {
        return new FileOutputStream(this, append);
    }

    public OutputStream openAppendStream(boolean append) throws IOException {
        return openOutputStream(append);
    }

    public OutputStream getOutputStream() throws IOException {
        return openOutputStream();
    }

    /** Deletes the file, or a directory with all it holds. */
    public void remove() throws IOException {
        clear();
        if (exists() && !delete()) {
            throw new IOException("Cannot delete " + getPath());
        }
    }

    /** Deletes what a directory holds; a file is left as it is. */
    public void clear() throws IOException {
        File[] children = listFiles();
        if (children != null) {
            for (File child : children) {
                new Folder2(child.getPath()).remove();
            }
        }
    }

    public void moveTo(String path) throws IOException {
        if (!renameTo(new File(path))) {
            throw new IOException("Cannot move " + getPath() + " to " + path);
        }
    }

    public boolean renameTo(String path) throws IOException {
        return renameTo(new File(path));
    }

    public String getParentPath() {
        return getParent();
    }

    /** The file name without its extension, e.g. "IMG_1" for IMG_1.jpg. */
    public String getBaseName() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** Nothing stays open between calls; kept for callers that release the file. */
    public void close() {
    }

    public void release() {
        close();
    }
}
