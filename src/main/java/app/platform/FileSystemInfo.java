package app.platform;

/**
 * File system information: the app's private and SD card paths, free space and block counts of a
 * path's file system, and whether two paths share a storage.
 */
public interface FileSystemInfo {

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
