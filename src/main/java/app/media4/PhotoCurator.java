/*
 * Splits a list of photos into kept, duplicate, blurry and non-personal lists. curate copies the
 * input and sorts it by creation date. It then strips duplicates, blurry shots and non-personal
 * shots from that copy in that order; each step removes items in place and returns the removed
 * ones. Duplicate detection depends on the date order because it only compares neighbours. Finally
 * every list except the duplicates is ranked by curation score, and all four are wrapped in
 * MediaItemGroups.
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PhotoCurator {


    /**
     * Sorts oldest first, which removeDuplicates needs so that photos taken close together end up
     * next to each other.
     */
    public static Comparator<MediaItem> creationDateComparator = new Comparator<MediaItem>() {

        public int compare(MediaItem m0, MediaItem m1) {
            return (m0.getCreationDate().compareTo(m1.getCreationDate()));
        }
    };


    public static final Comparator<MediaItem> mediaItemCurationScoreComparator = new Comparator<MediaItem>() {

            // The faces score is always added once, plus a bonus above 0.4: base 0.5 with faces
            // 0.6 gives 0.5 + 0.6 + 0.9 + 0.3 = 2.3.
            private double score(CurationInfo i) {
                double curationScore = i.getScore();
                double facesScore = i.getFacesScore();

                curationScore += facesScore;
                if (facesScore > 0.4) {
                    curationScore += (facesScore * 1.5) + 0.3;
                }

                return curationScore;
            }

            public int compare(MediaItem m0, MediaItem m1) {
                CurationInfo item0CurationInfo = m0.getCurationInfo();
                CurationInfo item1CurationInfo = m1.getCurationInfo();
                // Items without curation info sort after every item that has it, and they tie with
                // each other.
                if (item0CurationInfo == null) {
                    return (item1CurationInfo == null) ? 0 : 1;
                } else if (item1CurationInfo == null) {
                    return -1;
                } else if (m0 == m1) {
                    return 0;
                }

                // Negated so that higher scores come first.
                return -Double.compare(score(item0CurationInfo), score(item1CurationInfo));
            }

    };

    /**
     * Removes blurry items from the given list in place and returns them; items without curation
     * info are always kept.
     */
    protected List<MediaItem> removeBlurry(List<MediaItem> mediaItems) {
        List<MediaItem> blurry = new ArrayList<MediaItem>();
        Iterator<MediaItem> iterator = mediaItems.iterator();
        while (iterator.hasNext()) {
            MediaItem mediaItem = iterator.next();
            CurationInfo info = mediaItem.getCurationInfo();
            Logger.e("RP-VideoCuration", "Item has curationInfo " + info);
            if (info != null) {
                Logger.e("RP-VideoCuration", "Sharpness for " + mediaItem.getAssetUri() +
                        " is: " + info.getSharpness());
                if (isBlurry(info)) {
                    blurry.add(mediaItem);
                    iterator.remove();
                }
            }
        }

        return blurry;
    }

    protected boolean isBlurry(CurationInfo info) {

        float sharpnessThreshold;
        float sharpnessScore = info.getSharpness();
        float facesScore = info.getFacesScore();
        // A faces score above 0.5 lifts the sharpness by 0.5 plus that score, so photos with
        // strong faces are harder to reject as blurry.
        boolean useFacesPenalty = (facesScore > 0.5f);
        float boundary;
        // A version ending in "c" uses the -0.7 threshold, otherwise -0.383. With the old
        // threshold, sharpness -0.9 and faces 0.3 is blurry, but with faces 0.6 the sum is 0.2 and
        // the photo is kept.
        boolean newSharpness = info.getVersion().endsWith("c");

        if (useFacesPenalty) {
            boundary = (float) 0.5 + facesScore;
        } else {
            boundary = 0;
        }

        if (newSharpness) {
            sharpnessThreshold = -0.7f;
        } else {
            sharpnessThreshold = -0.383f;
        }

        if (sharpnessScore + boundary < sharpnessThreshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects a date-sorted list and compares each item only with the surviving item before it,
     * passing the time gap in milliseconds to the signature check. Returns the removed items; an
     * empty input gives an empty list.
     */
    protected List<MediaItem> removeDuplicates(List<MediaItem> mediaItems) {

        List<MediaItem> duplicates = new ArrayList<MediaItem>();
        ListIterator<MediaItem> iterator = mediaItems.listIterator();

        if(!iterator.hasNext()) {
            return new ArrayList<MediaItem>();
        }

        MediaItem current = iterator.next();
        while (iterator.hasNext()) {
            MediaItem next = iterator.next();

            long delta = Math.abs(current.getCreationDate().getTime() - next.getCreationDate().getTime());

            if (next.isAnalysed() && current.isAnalysed()
                && next.getCurationInfo().getSignature().isDuplicateOf
                (current.getCurationInfo().getSignature(), delta)) {
                // Ties keep the earlier item: with scores 0.8 then 0.8, the later photo is
                // removed.
                if (next.getCurationInfo().getScore() <= current.getCurationInfo().getScore()) {
                    duplicates.add(next);
                    iterator.remove();
                    // The current item stays the one the following items are compared with.
                    continue;
                }  else {
                    // The later photo scored higher, so the earlier one goes; the two previous()
                    // calls step back past next to current, remove() drops current, and next()
                    // moves forward again.
                    duplicates.add(current);
                    iterator.previous();
                    iterator.previous();
                    // Now it's pointing at previous item
                    iterator.remove();
                    // Now it's pointing at the curent item
                    iterator.next();
                    // Now we advance the iterator to move to the next item
                }
            } else {
                // Photos aren't similar or scene detection failed, so we do nothing.
                // Therefore current item is kept.
                // Also, the current item is not a duplicate anymore.
            }

            // next becomes the item that later entries are compared with, whether it won a
            // duplicate contest or simply differed.
            current = next;
        }

        return duplicates;

    }

    protected List<MediaItem> removeNonPersonal(List<MediaItem> mediaItems) {

        List<MediaItem> nonPersonal = new ArrayList<MediaItem>();
        Iterator<MediaItem> iterator = mediaItems.iterator();
        while (iterator.hasNext()) {
            MediaItem mediaItem = iterator.next();
            CurationInfo info = mediaItem.getCurationInfo();
            Logger.e("RP-VideoCuration", "Item has curationInfo " + info);
            if (info != null) {
                Logger.e("RP-VideoCuration", "Sharpness for " + mediaItem.getAssetUri() +
                        " is: " + info.getSharpness());
                // The non-personal decision is made by CurationInfo.isNonPersonalFix; as in
                // removeBlurry, items without curation info are kept.
                if (CurationInfo.isNonPersonalFix(info)) {
                    nonPersonal.add(mediaItem);
                    iterator.remove();
                }
            }
        }

        return nonPersonal;
    }

    public MediaItemGroups curate(List<MediaItem> candidatesIn) {
        // Works on a copy, so the caller's list is neither reordered nor shortened.
        List<MediaItem> candidates = new ArrayList<MediaItem>(candidatesIn);

        Collections.sort(candidates, creationDateComparator);
        Logger.e("RP-PhotoCuration", "Sorted by date!!!!");
        Logger.e("RP-PhotoCuration", "Initial number of items: " + candidates.size());
        List<MediaItem> duplicates = removeDuplicates(candidates);
        Logger.e("RP-PhotoCuration", "Removed duplicates!!!!");
        Logger.e("RP-PhotoCuration", "Number of items without duplicates: " + candidates.size());
        List<MediaItem> blurry = removeBlurry(candidates);
        Logger.e("RP-PhotoCuration", "Removed blurry!!!!");
        Logger.e("RP-PhotoCuration", "Number of items without blurry: " + candidates.size());
        List<MediaItem> nonPersonal = removeNonPersonal(candidates);
        Logger.e("RP-PhotoCuration", "Removed non-personal!!!!");
        Logger.e("RP-PhotoCuration", "Final number of items: " + candidates.size());
        // Duplicates stay in the date order in which they were found, while the other three lists
        // are ranked by score.
        Collections.sort(candidates, mediaItemCurationScoreComparator);
        Collections.sort(blurry, mediaItemCurationScoreComparator);
        Collections.sort(nonPersonal, mediaItemCurationScoreComparator);

        return new MediaItemGroups(candidates, blurry, duplicates, nonPersonal);
    }

}
