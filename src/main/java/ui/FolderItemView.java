package ui;

import com.gallavio.client.source.FolderInfo;

/**
 * Holds one FolderInfo. The click listener and enabled flag belong to this view.
 */
public interface FolderItemView {
    FolderInfo getFolder();
    void setFolder(FolderInfo folder);
    void setOnClickListener(ThumbnailClickListener listener);
    void setViewEnabled(boolean enabled);
}
