/*
 * Callback that receives a file together with the error raised while handling it.
 */
package app.media4;

import java.io.File;

public interface FileErrorListener {
    void onError(File file, Throwable error);
}
