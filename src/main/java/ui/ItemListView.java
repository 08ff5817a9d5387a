package ui;

import java.util.List;

import services.ExternalService;

/**
 * The source selection screen: shows the ExternalService list, opens one service (showItem),
 * and offers or opens the magic folder.
 */
public interface ItemListView {
    void showItems(List<ExternalService> list);
    void showMagicFolderSuggestion();
    void showItem(ExternalService item);
    void openMagicFolder();
}
