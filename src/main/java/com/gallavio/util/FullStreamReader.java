/*
 * Drains an input stream to its end into a new byte array, using the size only as the buffer's
 * starting capacity.
 */
package com.gallavio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This simple implementation of ByteReader will completely exhaust the stream given.
 */
public class FullStreamReader implements ByteReader {

    @Override
    public byte[] readBytes(InputStream inputStream, int size) throws IOException {
        // A size of zero or less falls back to 512. The result can be longer or shorter than size.
        if(size <= 0)
            size = 512;

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(size);
        byte[] buffer = new byte[512];
        int len;
        // Testing for >= 0 keeps reading through zero-length reads and stops only at -1.
        while ((len = inputStream.read(buffer)) >= 0) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
