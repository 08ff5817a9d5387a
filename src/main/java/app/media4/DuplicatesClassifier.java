/*
 * Sorts the given list in place by creation date and walks it in neighbouring pairs. When both
 * items are analysed and the signature check calls them duplicates, the one with the lower or
 * equal score is removed from the caller's list and collected. The holder returned carries only
 * the removed items.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import logging.Logger;

public class DuplicatesClassifier implements MediaClusterer {

    /**
     * Removes neighbouring items that are duplicates by signature and time,
     * keeping the one with the higher score
     *
     * @return holder with the removed items
     */
    @Override
    public MediaItemHolder cluster(List<MediaItem> items){

        List<MediaItem> rejects = new ArrayList<>();
        // Only neighbours are compared, so this sort is what places items taken close in time next
        // to each other; the caller's list is reordered as a side effect.
        Collections.sort(items, PhotoCurator.creationDateComparator);
        ListIterator<MediaItem> mediaItemIt = items.listIterator();
        if (!mediaItemIt.hasNext())
            return new MediaItemHolder("DuplicatesClassifier", new ArrayList<MediaItem>());
        MediaItem first = mediaItemIt.next();
        while(mediaItemIt.hasNext()){
            MediaItem second = mediaItemIt.next();
            long timeDiff = Math.abs(first.getCreationDate().getTime() - second.getCreationDate().getTime());
            // Both items must be analysed before their curation info is read; the time gap is
            // passed in so the signature check can weigh it.
            if(second.isAnalysed() && first.isAnalysed() && second.getCurationInfo().getSignature().isDuplicateOf(first.getCurationInfo().getSignature(), timeDiff)){
                // On equal scores the later item is dropped, so the earlier one survives.
                if(second.getCurationInfo().getScore() <= first.getCurationInfo().getScore()){
                    rejects.add(second);
                    mediaItemIt.remove();
                }
                else {
                    rejects.add(first);
                    // The cursor sits just after second, so two previous() calls return second and
                    // then first, remove() deletes first, and next() returns second again, leaving
                    // the cursor after it for the next pair.
                    mediaItemIt.previous();
                    mediaItemIt.previous();
                    mediaItemIt.remove();
                    mediaItemIt.next();
                    first = second;
                }
            }
            else {
                first = second;
            }
        }

        Logger.debug("RT-PhotoBook", getName() + " removed " + rejects.size() + " items.");
        return new MediaItemHolder("DuplicatesClassifier", rejects);
    }

    @Override
    public String getName() {
        return "DuplicatesClassifier";
    }
}
