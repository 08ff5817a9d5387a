package ui;

import com.gallavio.client.source.Folder2;

/**
 * Holds one Folder2. The click listener and enabled flag belong to this view.
 */
public interface FolderItemView {
    Folder2 getFolder();
    void setFolder(Folder2 folder2);
    void setOnClickListener(ThumbnailClickListener listener);
    void setViewEnabled(boolean enabled);
}
