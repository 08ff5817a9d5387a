/*
 * Picks which media items become fixed-length photo segments. With fewer than two video segments,
 * every input item is used as given. Otherwise the items are curated into groups, taken from the
 * groups' first iterator until the time budget is met, then topped up from the chained iterator.
 * The budget is derived in the constructor from the average video segment length and the number of
 * video segments. Each chosen item becomes a PhotoSegment of durationPhoto, and curation progress
 * is forwarded to the listener.
 */
package com.altarel.IMP.realtimes;

import android.content.ContentResolver;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.media4.GroupedMediaSelector;
import app.media4.MediaGrouper;
import app.media4.MediaItemSorter;
import app.media4.MediaLibraryPhotoCurator;

public class PhotoSegmentPlanner implements MediaLibraryPhotoCurator.ProgressListener
{
    public interface ProgressListener
    {
        void onProgress(PhotoSegmentPlanner photoSegmentPlanner, float progress);
    }
    private long durationPhoto;     // duration of each photo segment.
    private long durationTimeline;  // duration for whole timeline.
    private int numReservedObjects;     // number of reserved objects.
    private long numVideoSegments;
    private ProgressListener listener;
    /**
     * Bit flags; bit 0x800 switches sorting to the grouped selector.
     */
    private int deduplicateRequest;

    public PhotoSegmentPlanner(long durationPhoto, long averageDurationVideoSegment, int numReservedObjects, long numVideoSegments, int deduplicateRequest, ProgressListener listener)
    {
        this.durationPhoto = durationPhoto;
        // Example: average 3000 and 4 video segments gives 3000/3 + 3000 = 4000, plus (4-2)*3000/2
        // = 3000, so 7000. With fewer than two segments the budget stays at four thirds of the
        // average. Integer division truncates each term.
        this.durationTimeline = averageDurationVideoSegment / 3 + averageDurationVideoSegment;
        if (numVideoSegments >= 2)
        {
            this.durationTimeline += (numVideoSegments - 2) * averageDurationVideoSegment / 2;
        }
        this.numReservedObjects = numReservedObjects;
        this.numVideoSegments = numVideoSegments;
        this.listener = listener;
        this.deduplicateRequest = deduplicateRequest;
    }

    public List<PhotoSegment> selectSegments(List<MediaItem> mediaItems, ContentResolver cr)
    {
        List<MediaItem> items;
        if (numVideoSegments >= 2)
        {
            items = new ArrayList();
            MediaGrouper.MediaGroups groups;
            boolean clusters = (deduplicateRequest & 0x800) != 0;
            // The grouped selector is sized to the number of photos that fit the budget, e.g.
            // 7000/2000 gives 3. It is used only when the budget is positive and the cluster bit
            // is set.
            MediaItemSorter sorter = durationTimeline > 0 && clusters ? new GroupedMediaSelector((int) Math.ceil(durationTimeline / durationPhoto))
                    : new MediaItemSorter();
            groups = new MediaLibraryPhotoCurator(sorter, this).curate(mediaItems, true, cr);

            long accumulatedDuration = 0;
            if (durationTimeline > 0)
            {
                Iterator<MediaItem> it = groups.firstIterator();
                while (it.hasNext())
                {
                    items.add(it.next());
                    accumulatedDuration += durationPhoto;

                    // Stops after the item that first reaches the budget, e.g. budget 7000 with
                    // 2000 per photo gives 4 items totalling 8000.
                    if (accumulatedDuration >= durationTimeline)
                    {
                        break;
                    }
                }

                // build more slides as needed from last
                if (items.size() > 0 && accumulatedDuration < durationTimeline)
                {
                    int outroSlides = Math.max(0, 3 - numReservedObjects);
                    int neededSlides = outroSlides - items.size();
                    Iterator<MediaItem> last = groups.chainedIterator();
                    // The pre-decrement means a count of 2 allows two additions, and zero or less
                    // allows none.
                    while (last.hasNext() && --neededSlides >= 0 && accumulatedDuration < durationTimeline)
                    {
                        items.add(last.next());
                        accumulatedDuration += durationPhoto;
                    }
                }
                else
                {
                    // Reached when no item was taken or the budget is already met; in the latter
                    // case the budget check adds nothing.
                    Iterator<MediaItem> last = groups.chainedIterator();
                    while (last.hasNext() && accumulatedDuration < durationTimeline)
                    {
                        items.add(last.next());
                        accumulatedDuration += durationPhoto;
                    }
                }
            }
            else
            {
                // Without a positive budget every first-iterator item is taken, then topped up
                // toward the outro count.
                Iterator<MediaItem> it = groups.firstIterator();
                while (it.hasNext())
                {
                    items.add(it.next());
                }

                // build more slides last.
                int outroSlides = Math.max(0, 3 - numReservedObjects);
                int neededSlides = outroSlides - items.size();
                Iterator<MediaItem> last = groups.chainedIterator();
                while (last.hasNext() && --neededSlides >= 0)
                {
                    items.add(last.next());
                }
            }
        }
        else
        {
            // items refers to the caller's list itself, so order and length are exactly the
            // input's.
            items = mediaItems;
        }

        // convert into segments.
        List<PhotoSegment> photoSegments = new ArrayList();
        for (MediaItem item : items)
        {
            // Every segment gets the same durationPhoto, whichever branch chose the item.
            PhotoSegment ps = new PhotoSegment(item, durationPhoto);
            photoSegments.add(ps);
        }

        return photoSegments;
    }


    @Override
    public void onProgress(float progress)
    {
        // Forwards curator progress, adding this planner as the source.
        listener.onProgress(this, progress);
    }
}
