package com.gallavio.util;

/**
 * Provider class of ByteReaders.
 * This class provides a single shared ByteReader instance.
 */
public class ByteReaderHolder {

    //TODO: add multithread guarantee for getReader
    private static FullStreamReader reader;

    /**
     * Retrieve the ByteReader. The name is currently ignored: the shared
     * FullStreamReader is always returned, created on first use.
     * @param readerName desired reader name
     * @return the ByteReader instance
     */
    public static ByteReader getReader(String readerName){
        // The reader is created on the first request and reused afterwards, whatever name is
        // given.
        if(reader==null)
            reader = new FullStreamReader();
        return reader;
    }
}
