package app.platform;

/**
 * Read access to values stored under string keys, plus account, session and login state.
 */
public interface SettingsStore {

    String getPrivateStoragePath();

    long getAvailableBytes(String path);

    String getSdCardRoot();

    long getTotalUsableBlocks(String path);

    long getAvailableBlocks(String path);

    boolean isSameStorage(String firstPath, String secondPath);

    boolean isSdCardMounted();

    long getBlockSize(String path);

    /** Activity a notification opens when it names none; null opens the default (splash) screen. */
    default Class getDefaultTargetClass() {
        return null;
    }
}
