/*
 * Receives a work outcome: either an error message, or a result tag with its output Data.
 */
package worker;

import androidx.work.Data;

public interface WorkCallback {
    void onError(final String error);
    void onResult(final String resultTag, final Data data);
}
