/*
 * Filter carrying a folder-ancestors value from FullSourceViewController that reports FOLDER_TREE
 * as its type and inherits the rest from IconViewFilter.
 */
package viewfilter;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.filters.ViewFilter;

public class FolderTreeFilter extends IconViewFilter<FullSourceViewController.FolderAncestors> {
    public FolderTreeFilter(FullSourceViewController.FolderAncestors folderAncestors) {
        super(folderAncestors);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.FOLDER_TREE;
    }
}
