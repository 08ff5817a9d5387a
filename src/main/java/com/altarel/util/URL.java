package com.altarel.util;

import com.altarel.IMP.ui.application.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;

/**
 * A media library address, scheme://host/path. Unlike java.net.URL it takes any scheme (file,
 * content, rta, ext, gendev, ...) and keeps the path as written.
 */
public class URL implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String scheme;
    private final String host;
    private final String path;

    /**
     * Throws IllegalArgumentException for text without a "scheme://" prefix.
     */
    public URL(String url) {
        int sep = url == null ? -1 : url.indexOf("://");
        if (sep <= 0) {
            throw new IllegalArgumentException("Not a URL: " + url);
        }
        scheme = url.substring(0, sep);
        String rest = url.substring(sep + 3);
        int slash = rest.indexOf('/');
        host = slash < 0 ? rest : rest.substring(0, slash);
        path = slash < 0 ? "" : rest.substring(slash);
    }

    public URL(String scheme, String host, String path) {
        this.scheme = scheme;
        this.host = host == null ? "" : host;
        this.path = path == null || path.isEmpty() || path.startsWith("/") ? (path == null ? "" : path) : "/" + path;
    }

    public static URL fromFile(File file) {
        return new URL("file", "", file.getAbsolutePath());
    }

    public static URL fromPath(String path) {
        return fromFile(new File(path));
    }

    /**
     * The album art of the media store's audio item with this id.
     */
    public static URL fromMediaId(int mediaId) {
        return new URL("content", "media", "/external/audio/media/" + mediaId + "/albumart");
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    /**
     * The last path segment, e.g. "a.jpg" for file:///x/a.jpg.
     */
    public String getFileName() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * The file name without its extension.
     */
    public String getBaseName() {
        String name = getFileName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /**
     * The file name's extension without the dot, e.g. "mp3"; "" when it has none.
     */
    public String getExtension() {
        String name = getFileName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? "" : name.substring(dot + 1);
    }

    public File toFile() {
        return new File(path);
    }

    public File getFile() {
        return toFile();
    }

    /** The content: a file's or a content provider's bytes, else what the URL answers. */
    public InputStream openStream() throws IOException {
        if ("file".equals(scheme)) {
            return new FileInputStream(path);
        }
        if ("content".equals(scheme)) {
            return AppState.getInstance().getApplication().getContentResolver()
                    .openInputStream(android.net.Uri.parse(toString()));
        }
        return openConnection().getInputStream();
    }

    public URLConnection openConnection() throws IOException {
        return new java.net.URL(toString()).openConnection();
    }

    public String asString() {
        return toString();
    }

    /**
     * Host and path without the scheme, for showing to the user.
     */
    public String toDisplayString() {
        return path.isEmpty() || "/".equals(path) ? host : host + path;
    }

    @Override
    public String toString() {
        return scheme + "://" + host + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof URL && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
