/*
 * Streams a URL into an output stream through the app's HTTP client and returns the absolute byte
 * position reached. download starts at zero, and resume asks for the rest from an offset and
 * demands a 206 answer. Failures are raised as DownloadException codes: 1 for cancel, 2 for a
 * failed write, 3 for a bad URL, or the HTTP status. The volatile cancelled flag is the only state
 * shared across threads; the transfer loop reads it once per chunk. A plain ProgressListener only
 * hears byte counts, while a Listener also gets start and end.
 */
package com.gallavio.sapisync.source.util;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.http.HttpRequest;
import com.gallavio.sapi.exceptions.HttpErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import network.OkHttp3ConnectionAdapter;

/**
 * Downloads a url into a stream over HTTP, reporting the bytes received. A download can be
 * resumed from a byte offset (HTTP Range) and cancelled from another thread.
 */
public class ImageDownloader {

    public interface ProgressListener {
        void onBytesReceived(long totalAmount);
    }

    /**
     * Any Listener gets byte counts through onProgress, because its default onBytesReceived
     * forwards to it.
     */
    public interface Listener extends ProgressListener {
        void onStart(long length);

        void onProgress(long bytes);

        void onEnd(long length);

        @Override
        default void onBytesReceived(long totalAmount) {
            onProgress(totalAmount);
        }
    }

    private ProgressListener listener;
    private volatile boolean cancelled;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is not reset anywhere, so once cancel is called, every later transfer on this
     * instance stops at its first chunk.
     */
    public void cancel() {
        cancelled = true;
    }

    public long download(String url, OutputStream out) throws IOException, DownloadException {
        return transfer(url, out, 0);
    }

    public long resume(String url, OutputStream out, long offset) throws IOException, DownloadException {
        return transfer(url, out, offset);
    }

    private long transfer(String url, OutputStream out, long offset) throws IOException, DownloadException {
        // Through the app's own HTTP client, which signs the calls to the app's server in.
        Configuration configuration = Controller.getInstance().getConfiguration();
        HttpRequest connection = OkHttp3ConnectionAdapter.createWithContext(configuration.getContext(), configuration,
                Controller.getInstance().getCustomization());
        try {
            connection.setUrl(url);
            connection.setContentType("GET");
            // An open-ended range asks the server for everything from the offset to the end of the
            // resource.
            if (offset > 0) {
                connection.setHeader("Range", "bytes=" + offset + "-");
            }
            int status;
            try {
                connection.execute();
                status = connection.getStatusCode();
            } catch (IllegalArgumentException e) {
                throw new DownloadException("Invalid url " + url, offset, 3);
            } catch (HttpErrorException e) {
                // The app's client raises an answer that is no success.
                status = e.getCode();
            }
            // This check comes before the 2xx test, so on a resume a full 200 answer is refused
            // instead of being appended to partial data. For example, offset 1000 with a 200
            // answer raises ResumeException with code 200.
            if (offset > 0 && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new ResumeException("Cannot resume download: HTTP " + status, offset, status);
            }
            if (status / 100 != 2) {
                throw new DownloadException("Download failed: HTTP " + status, offset, status);
            }
            long length = connection.getContentLength();
            // The announced length is absolute: offset 1000 plus a content length of 500 gives
            // 1500, and an unknown length gives -1.
            if (listener instanceof Listener) {
                ((Listener) listener).onStart(length < 0 ? -1 : offset + length);
            }
            // Starting at the offset makes every progress count and the return value positions in
            // the whole file, not bytes of this answer.
            long total = offset;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancel is checked after a read and before the write, so the chunk just read
                    // is not written, and the reported count covers only the bytes written so far.
                    if (cancelled) {
                        throw new DownloadException("Download cancelled", total, 1);
                    }
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        throw new DownloadException("Cannot write the download: " + e.getMessage(), total, 2);
                    }
                    total += read;
                    if (listener != null) {
                        listener.onBytesReceived(total);
                    }
                }
            }
            // The output is flushed only on success; it is never closed here, because the caller
            // owns it.
            out.flush();
            if (listener instanceof Listener) {
                ((Listener) listener).onEnd(total);
            }
            return total;
        } finally {
            connection.close();
        }
    }
}
