package worker;

import androidx.work.e_2;

/**
 * Error text arrives through onError; tagged result data arrives through onResult.
 */
public interface WorkCallback {
    void onError(final String error);
    void onResult(final String resultTag, final e_2 data);
}
