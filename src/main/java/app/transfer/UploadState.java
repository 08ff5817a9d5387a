package app.transfer;

/**
 * A queued transfer row (PendingUpload, PendingDownload) as the transfer engine and controller see
 * it: its forcing flags and the blocking flags the engine sets after a run. Flags a queue doesn't
 * keep read as false and ignore writes.
 */
public interface UploadState {

    boolean isForced();

    boolean isPauseForced();

    void setFailed(boolean failed);

    default boolean isServerFull() {
        return false;
    }

    default void setServerFull(boolean serverFull) {
    }

    default boolean isTermsNotAccepted() {
        return false;
    }

    default void setTermsNotAccepted(boolean val) {
    }

    default boolean isMandatoryEmailNotSet() {
        return false;
    }

    default void setMandatoryEmailNotSet(boolean val) {
    }

    default boolean checkDeviceFull() {
        return false;
    }

    default void updateDeviceFull(boolean val) {
    }

    default boolean isRetryable() {
        return false;
    }

    default void setRetryable(boolean retryable) {
    }

    default boolean isResumable() {
        return false;
    }

    default void setResumable(boolean resumable) {
    }
}
