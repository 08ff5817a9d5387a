package ui;

import java.util.List;

import services.ExternalService;

/**
 * Shows ExternalService entries either as a whole list or one at a time.
 */
public interface ItemListView {
    void showItems(List<ExternalService> list);
    void showMagicFolderSuggestion();
    void showItem(ExternalService item);
    void openMagicFolder();
}
