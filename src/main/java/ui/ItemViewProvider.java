/*
 * Supplies a FolderItemView to callers that need one.
 */
package ui;

public interface ItemViewProvider {
    FolderItemView getItemView();
}
