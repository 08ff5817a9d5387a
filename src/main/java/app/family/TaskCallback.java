/*
 * Result callback for SapiAsyncTask; exactly one of its methods runs after the task finishes.
 */
package app.family;

public interface TaskCallback {
    void onSuccess();
    void onError(String error);
}
