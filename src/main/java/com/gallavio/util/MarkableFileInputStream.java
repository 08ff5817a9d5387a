package com.gallavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Simple class to offer mark/reset functionalities for a FileInputStream,
 * based on the position of the file channel.
 * The read limit passed to {@link InputStream#mark} is ignored: the stream stays
 * marked until {@link InputStream#reset} is invoked.
 */
class MarkableFileInputStream extends InputStream {

    private FileInputStream fileStream;
    /**
     * -1 means the last mark failed. The initial 0 means a reset before any mark rewinds to the
     * start of the file.
     */
    private long markPosition;

    /**
     * Constructs a InputStream from a File, that offers mark/reset functionalities.
     * If mark / reset is not needed, use a {@link FileInputStream} instead.
     * @param file a {@link File} instance representing the file to be read
     * @throws FileNotFoundException if the file cannot be opened
     */
    MarkableFileInputStream(File file) throws FileNotFoundException {
        this.fileStream = new FileInputStream(file);
        this.markPosition = 0;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int i) {
        try {
            // This is the channel of the same FileInputStream, so the position reflects every read
            // so far. The read limit argument is ignored.
            markPosition = fileStream.getChannel().position();
        } catch (IOException e) {
            //mark won't be set
            markPosition = -1;
        }
    }

    @Override
    public int read() throws IOException {
        return fileStream.read();
    }

    @Override
    public synchronized void reset() throws IOException {
        if (markPosition < 0 ) {
            // A reset after a failed mark throws instead of seeking.
            throw new IOException("Stream has to be marked before it can be reset!");
        }
        fileStream.getChannel().position(markPosition);
    }

    /**
     * Skips n bytes moving the file channel position of n bytes.
     * @param n the number of byte to skip
     * @return n
     * @throws IOException if the channel position cannot be changed
     */
    @Override
    public long skip(long n) throws IOException {
        FileChannel channel = fileStream.getChannel();
        // The channel accepts a position past the end of the file, and n is returned without
        // checking it.
        channel.position(channel.position() + n);
        return n;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return fileStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return fileStream.read(buffer, offset, count);
    }

    @Override
    public void close() throws IOException {
        fileStream.close();
    }
    
}
