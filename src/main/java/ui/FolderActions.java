package ui;

/**
 * The actions of a folder screen (FolderScreen); no member is called through this type.
 */
public interface FolderActions {
}
