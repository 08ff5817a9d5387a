/*
 * Provides a base filter that pulls matching media items out of a list. cluster walks the caller's
 * list and hands each item and its curation info to removeIfMatched. Items that a subclass's
 * matches accepts are logged, moved into a separate list and deleted from the caller's list in
 * place. Only the removed items are returned, wrapped in a holder named by getName().
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class AbstractMediaFilter implements MediaClusterer {
    /**
     * Items with null curation info are always kept. Removal goes through the iterator so that the
     * list can change during the walk in cluster.
     */
    protected void removeIfMatched(List<MediaItem> removed, Iterator<MediaItem> iterator, MediaItem item,
                                   CurationInfo info) {
        if(info != null) {
            if (matches(item, info)) {
                
                Logger.e("RT-PhotoBook", "Removed item" + item.getAssetUri() + " with CurationInfo = "
                        + "{ ver : " + info.getVersion() + ", score : " + info.getScore() + "," + " sharpness : "
                        + info.getSharpness() + ", faces : " + info.getFacesScore() + ", isNonPersonal : "
                        + info.isNonPersonal() + " }");               
               
                removed.add(item);
                iterator.remove();
            }
        }
    }
    /**
     * Subclasses decide here which items to drop; it is only called with non-null info.
     */
    public abstract boolean matches(MediaItem item, CurationInfo info);
    
    @Override
    public MediaItemHolder cluster(List<MediaItem> items) {
        List<MediaItem> removed = new ArrayList<MediaItem>();
        // The caller's list must support Iterator.remove, because matched items are deleted from
        // it directly.
        for(Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext();) {
            MediaItem item = iterator.next();
            removeIfMatched(removed, iterator, item, item.getCurationInfo());
        }
        Logger.e("RT-PhotoBook", getName() + " removed " + removed.size() + " items.");
        return new MediaItemHolder(getName(), removed);
    }
}
