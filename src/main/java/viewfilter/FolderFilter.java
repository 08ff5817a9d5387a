/*
 * Folder filter whose label is a generic folders title for the root folder. Any other folder gets
 * an action-bar message chosen by the navigator's current item count, with its ${FOLDER}
 * placeholder replaced by the folder's name. Description and tooltip are pair messages built with
 * the filterFactory's name.
 */
package viewfilter;

import com.gallavio.client.source.FolderTable;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

public class FolderFilter extends IconViewFilter<FolderInfo> {
    public FolderFilter(FolderInfo folder) {
        super(folder);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        // Root is detected by equality with FolderTable's root folder, so only that folder gets
        // the plain title.
        if (FolderTable.getRootFolder().equals(filterValue)) {
            return messageLookup.getMessage("common_folders");
        }
        // Example: a folder named Camera whose navigator reports 12 items gets the indexed message
        // for 12 with ${FOLDER} replaced by "Camera"; the count is read on each call.
        return StringUtils.replace(messageLookup.getIndexedMessage("actionbar_items_filtered_with_folder", navigator.getItemCount()), "${FOLDER}", filterValue.getName());
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDescription(MessageLookup messageLookup) {
        return messageLookup.getPairMessage("source_placeholder_fullview_foldertext", filterFactory.getName());
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.FOLDER;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getTooltip(MessageLookup messageLookup) {
        return messageLookup.getPairMessage("source_placeholder_fullview_title", filterFactory.getName());
    }
}
