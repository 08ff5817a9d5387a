package com.gallavio.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

/**
 * Writes the log to a file in a directory. When the file grows past the maximum size it is
 * renamed to "<name>.old" (replacing an older one) and a new file is started.
 */
public class LogFileAppender implements LogWriter {

    /** LogContent level telling that the content's message is the path of the log file. */
    public static final int FILE_CONTENT = 0;

    private final String directory;
    private final String fileName;
    private boolean usePrivateStorage;
    private long maxFileSize = Long.MAX_VALUE;
    private Writer writer;

    public LogFileAppender(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    /** Whether the directory is in the app's private storage rather than on a memory card. */
    public void setUsePrivateStorage(boolean usePrivateStorage) {
        this.usePrivateStorage = usePrivateStorage;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    private File getFile() {
        return new File(directory, fileName);
    }

    @Override
    public synchronized void log(String level, String message) throws IOException {
        File file = getFile();
        if (file.length() > maxFileSize) {
            close();
            File old = new File(directory, fileName + ".old");
            old.delete();
            file.renameTo(old);
        }
        if (writer == null) {
            File dir = new File(directory);
            dir.mkdirs();
            writer = new FileWriter(file, true);
        }
        writer.write(new Date() + " [" + level + "] " + message + "\n");
    }

    @Override
    public synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    private void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                // ignored
            }
            writer = null;
        }
    }

    @Override
    public void setLevel(int level) {
    }

    /** The path of the log file, after flushing what was written. */
    @Override
    public LogContent getContent() throws IOException {
        flush();
        return new LogContent(FILE_CONTENT, getFile().getAbsolutePath());
    }
}
