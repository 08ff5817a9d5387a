package com.gallavio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows reading a certain number of bytes from an InputStream.
 */
public interface ByteReader {

    /**
     * Returns the bytes read. I/O failures on the stream surface as IOException.
     */
    byte[] readBytes(InputStream requestStream, int count) throws IOException;
}
