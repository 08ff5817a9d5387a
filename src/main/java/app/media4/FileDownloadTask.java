/*
 * Downloads a resource over HTTP into a local file and resumes from the byte count already
 * recorded. run opens the destination file and connects, sending a Range header through
 * applyHeaders when resuming. It follows at most one redirect, then copies 16 KB chunks while
 * updating progress and the transfer record. Cancellation or failure stops the copy loop. Each
 * exit path removes the task from the transfer queue and, if a listener is set, reports completion
 * or failure. The streams and connection are held in fields so the finally block can release
 * whatever was opened.
 */
package app.media4;

import android.util.Base64;

import com.altarel.util.URL;

import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;

public class FileDownloadTask extends DownloadTask {

    InputStream inputStream = null;
    OutputStream outputStream = null;
    HttpURLConnection connection = null;

    protected FileDownloadTask() {
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void markDone() {
        super.markDone();
    }

    @Override
    public void enqueue()
    {
        transferQueue.enqueue(this);
    }

    /**
     * Called for every chunk read, and it reports through onProgress. Listener exceptions are
     * swallowed so they cannot abort the download.
     */
    protected void notifyProgress()
    {
        // Progress callbacks stop once isDone reports true, so none arrive after the task has been
        // finished or cancelled.
        if(listener!=null && !isDone())
        {
            try {
                listener.onProgress(this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void applyHeaders(HashMap<String, String> headers, URLConnection urlConnection) {
        super.applyHeaders(headers,urlConnection);
        // When resuming with 4096 bytes already stored, the header becomes "Range: bytes=4096-",
        // which asks for everything from that offset on. The redirected connection gets the same
        // header.
        if(bytesTransferred>0)
        {
            String s = "bytes="+Long.toString(bytesTransferred)+"-";
            urlConnection.setRequestProperty("Range",s);
        }
    }

    @Override
    public void run()
    {
        RandomAccessFile randomAccessFile = null;
        try {
            String filePath = fallbackUrl.getPath();
            randomAccessFile = new RandomAccessFile(filePath, "rw");
            // Writing starts at the recorded offset so earlier bytes are kept; if the server
            // ignores the range and answers 200, the file is truncated further down.
            randomAccessFile.seek(bytesTransferred);

            long totalWritten = bytesTransferred;

            int bytesRead=-1;
            byte data[] = new byte[16384];

            URL url = new URL(sourceUrl.toString());
            boolean redirect = false;
            connection = (HttpURLConnection) url.openConnection();
            applyHeaders(headers, connection);

            connection.connect();

            int status = connection.getResponseCode();

            // check for redirect codes...
            if (!redirect) {
                // Only 301, 302 and 303 count as redirects; 206 and every other code fall through
                // unchanged.
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
            }

            // Only one hop is followed; the new connection carries the same headers plus the
            // cookie returned by the first response.
            if (redirect) {
                // redirect indicated, so get new location and cookie from headers
                String newUrl = connection.getHeaderField("Location");
                String cookies = connection.getHeaderField("Set-Cookie");
                // open new connection
                URL newurl = new URL(newUrl);
                connection.disconnect();
                connection = (HttpURLConnection) newurl.openConnection();
                applyHeaders(headers, connection);
                connection.setRequestProperty("Cookie", cookies);
                status = connection.getResponseCode();
            }

            // Any status other than 200 is logged here, including 206 for a resumed download, and
            // the download still continues; the source URL appears Base64-encoded in the log line.
            if(status!=200)
            {
                String urlString = "rta://RTACloud/";
                URL source = sourceUrl;
                if(source!=null && source.toString()!=null) {
                    urlString = urlString + Base64.encodeToString(source.toString().getBytes(), 0);
                } else {
                    urlString = urlString + Base64.encodeToString("(null url)".getBytes(), 0);
                }
                Logger.notice("RP-Transfer", "Url: " +urlString + " code: " + status + " msg: " +connection.getResponseMessage());
            }

            // A 200 on a resume means the server sent the whole file, so the partial file is
            // emptied and counting restarts at zero; a 206 keeps the existing bytes.
            if (status == HttpURLConnection.HTTP_OK && totalWritten > 0) {
                randomAccessFile.setLength(0);
                totalWritten = 0;
            }
            // alreadyPresent holds the bytes kept from an earlier attempt and is added to the
            // content length, which for a 206 covers only the remaining bytes.
            long alreadyPresent = totalWritten;

            // this will be useful so that you can show a tipical 0-100% progress bar
            int contentlength = connection.getContentLength();
            // The stored content length, plus bytes already present, is the denominator for progress. When it is 1000 and 250
            // bytes have been written, progress is 0.25. An unknown length (-1) reports 1.0
            // instead.
            setPosition(contentlength);

            // download the file
            inputStream = connection.getInputStream();

            // The loop ends at end of stream or as soon as the task is marked done or failed;
            // progress is reported before each chunk is written.
            while (((bytesRead = inputStream.read(data)) != -1) && !isDone() && !isFailed()) {

                notifyProgress();

                randomAccessFile.write(data, 0, bytesRead);
                totalWritten += bytesRead;
                startOffset += bytesRead;

                if(transfer!=null)
                {
                    transfer.setBytesTransferred(totalWritten);
                }

                if(contentlength > 0)
                {
                    float fraction = (float)totalWritten / (float)(getPosition() + alreadyPresent);
                    progress = fraction;
                }
                else
                {
                    progress = 1.0f;
                }
            }

            // Getting here with done or failed set means the loop was cut short, so the listener
            // gets onFailed with a "canceled" exception instead of onCompleted.
            if(isDone() || isFailed())
            {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                }

                transferQueue.removeDownload(this);
                if (listener != null) {
                    listener.onFailed(this, new Exception("canceled"));
                }
                return;
            }

            // The final status decides the outcome: 206 and any code up to 200 count as
            // completion, and any other code above 200 counts as failure.
            attempts = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            Logger.e("RP-Transfer", withPrefix("downloaded " + totalWritten + " bytes"));
            randomAccessFile.close();
            inputStream.close();
            // close the streams using close method

            if(attempts>200 && attempts!=206)
            {
                Logger.e("RP-Transfer", withPrefix("FileDownload response code = " + attempts));
                Logger.e("RP-Transfer", withPrefix("Download response message = " + responseMessage));

                transferQueue.removeDownload(this);
                if(listener!=null) {
                    listener.onFailed(this, null);
                }
            } else {
                transferQueue.removeDownload(this);
                if(listener!=null) {
                    listener.onCompleted(this);
                }
            }
        }
        catch(Exception e) {
            // Any exception lands here, including one thrown by a listener callback above; the
            // task is removed again, and an exception from onFailed itself is swallowed.
            Logger.error("RP-Transfer", withPrefix("FileDownload error: "), e);

            transferQueue.removeDownload(this);
            if(listener!=null) {
                try {
                    listener.onFailed(this, e);
                } catch (Exception ee) {
                }
            }
        }
        finally
        {
            // On the normal and cancel paths the streams may already be closed, and closing them
            // again is harmless; on the exception path this is where they are released.
            try
            {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioe) {
                // do nothing
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * source is the remote URL to fetch; destination supplies the local file path that run writes
     * to.
     */
    public FileDownloadTask(URL source, URL destination) {
        setSourceUrl(source);
        setFallbackUrl(destination);
    }
}
